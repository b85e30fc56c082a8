/*
 * Exit action for gallery selection. Variant 0 ends selection at once through stopSelecting, while
 * any other variant first turns selectionModeState off and calls stopSelecting only on a later
 * call.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

internal class SelectionAction(
  private val selectionModeState: MutableState<Boolean>,
  private val selectedState: MutableState<*>,
  private val selectedIdxState: MutableState<*>,
  private val variant: Int
) : Function0<Unit> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(): Unit {
    when (variant) {
      0 -> {
        // Variant 0 does not look at selectionModeState first.
        stopSelecting(selectionModeState, selectedState as MutableState<Set<Uri>>, selectedIdxState as MutableState<Boolean>)
      }
      else -> {
        // Closes the open state first; only then leaves selection.
        if (selectionModeState.value) 
          selectionModeState.value = false
        else {
          stopSelecting(selectedState as MutableState<Boolean>, selectedIdxState as MutableState<Set<Uri>>, selectionModeState)
        }
      }
    }
  }
}
