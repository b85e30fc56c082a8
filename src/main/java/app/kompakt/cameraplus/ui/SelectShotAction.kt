/*
 * Tap handler for one gallery shot. In selection mode it adds or removes the shot's uri in the
 * picked set, depending on isPicked; otherwise it stores the shot's index in open.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Shot

internal class SelectShotAction(
  private val isPicked: Boolean,
  private val shot: Shot,
  private val index: Int,
  private val selecting: MutableState<Boolean>,
  private val picked: MutableState<Set<Uri>>,
  private val open: MutableState<Int?>
) : Function0<Unit> {
  override fun invoke(): Unit {
    // minus and plus return new sets, so the state always gets a fresh value; adding a uri that is
    // already present leaves the contents unchanged.
    if (selecting.value) picked.value = if (isPicked) picked.value - shot.uri else picked.value + shot.uri
    else open.value = index
  }
}
