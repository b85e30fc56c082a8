/*
 * Tap handler for one gallery shot. In selection mode it adds or removes the shot's uri in the
 * selected set, depending on active; otherwise it stores the shot's index in selectedIdxState.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Shot

internal class SelectShotAction(
  private val active: Boolean,
  private val shot: Shot,
  private val index: Int,
  private val selectionModeState: MutableState<Boolean>,
  private val selectedState: MutableState<Set<Uri>>,
  private val selectedIdxState: MutableState<Int?>
) : Function0<Unit> {
  override fun invoke(): Unit {
    // minus and plus return new sets, so the state always gets a fresh value; adding a uri that is
    // already present leaves the contents unchanged.
    if (selectionModeState.value)         selectedState.value = if (active) 
      selectedState.value.minus(element=shot.uri)
    else selectedState.value + shot.uri
     else selectedIdxState.value = index
  }
}
