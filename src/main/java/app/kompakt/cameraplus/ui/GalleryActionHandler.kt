/*
 * Handles a choice from the gallery's album picker for a group of shots. It hides the pill,
 * collects the shots' album ids, and then does one of three things: with null it removes the shots
 * from the current album, with "locked" it sends them to locking, and with anything else it adds
 * them to the chosen album. The result text goes into problem. Selection mode ends on the album
 * paths, while the locking path passes the selection states on to lockSelected.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.Albums.Album
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shot

import kotlinx.coroutines.launch

internal class GalleryActionHandler(
  private val shots: ArrayList<Shot>,
  private val id: String?,
  private val removedText: String?,
  private val fallbackText: String?,
  private val adding: MutableState<Boolean>,
  private val problem: MutableState<String?>,
  private val selecting: MutableState<Boolean>,
  private val picked: MutableState<Set<Uri>>,
  private val asking: MutableState<Boolean>,
  private val pendingLocksState: MutableState<List<Shot>?>,
  private val lockedText: String,
  private val lockConfirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
  private val version: MutableIntState,
  private val errorLock: String
) : Function1<String?, Unit> {
  public override fun invoke(choice: String?): Unit {
    adding.value = false
    val ids: ArrayList<Long> = ArrayList()
    // Shots for which Albums.idOf returns null are skipped, so ids can be shorter than shots.
    for (shot: Shot in shots) {
      val idOf: Long? = Albums.idOf(shot=shot)
      idOf?.let { ids.add(element=it) }
    }

    when {
      choice == null -> {
        // Removes the shots from the current album.
        if (id != null) {
          // Locking on Albums keeps the read of Albums.all and the save together, as against other
          // blocks synchronized on the same object.
          synchronized(Albums) {
            val remove: Set<Long> = ids.toSet()
            val updated: List<Album> = Albums.all.value.map { album: Album ->
              if (album.id == id) album.copy(members=album.members.filterNot { memberId: Long -> memberId in remove }) else album
            }
            Albums.save(updated)
          }
        }
        problem.value = removedText
        stopSelecting(selecting, picked, asking)
      }
      choice == "locked" -> {
        // When Locked.pins holds that entry, locking starts at once on the app scope; otherwise
        // the shots wait in pendingLocksState.
        if (Locked.pins.contains("hash"))                 KameraPlusApp.scope.launch { lockSelected(
            lockedText,
            shots,
            lockConfirm,
            problem,
            selecting,
            picked,
            asking,
            version,
            errorLock
          ) }
        else pendingLocksState.value = shots
      }
      else -> {
        Albums.add(id=choice, ids=ids)
        // Falls back to fallbackText when the album cannot be found after adding; otherwise the text
        // is the string resource filled with the album name in upper case.
        var text: String? = fallbackText
        val albumName: String? = Albums.get(id=choice)?.name
        if (albumName != null) {
          text = KameraPlusApp.ctx.getString(R.string.gallery_pill_added_to, albumName.uppercase())
        }
        problem.value = text
        stopSelecting(selecting, picked, asking)
      }
    }
  }
}
