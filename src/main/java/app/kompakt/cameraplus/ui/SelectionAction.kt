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
  private val selectedState: MutableState<Set<Uri>>,
  private val selectedIdxState: MutableState<Int?>,
  private val variant: Int
) : Function0<Unit> {
  override fun invoke(): Unit {
    when (variant) {
      0 -> {
        // Variant 0 does not look at selectionModeState first.
        stopSelecting(selectionModeState, selectedState, selectedIdxState)
      }
      else -> {
        // Closes the open state first; only then leaves selection.
        if (selectionModeState.value) 
          selectionModeState.value = false
        else {
          stopSelecting(selectedState, selectedIdxState, selectionModeState)
        }
      }
    }
  }
}
