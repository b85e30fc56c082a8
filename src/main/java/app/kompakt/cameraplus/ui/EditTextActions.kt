/*
 * Installs two custom accessibility actions on a text entry, labelled deleteLabel and clearLabel,
 * whose handlers drop the last character of deleteState and clear clearState.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.customActions

internal class EditTextActions(
  private val deleteLabel: String,
  private val clearLabel: String,
  private val deleteState: MutableState<String>,
  private val clearState: MutableState<String>,
  private val variant: Int
) : Function1<SemanticsConfiguration, Unit> {
  override fun invoke(config: SemanticsConfiguration): Unit {
    when (variant) {
      0 -> {
        // Variant 0 builds the handlers with AlbumsScreenLambda0 codes 24 and 25, and any other
        // variant uses PinPadLambda6 codes 4 and 6. Each call sets the whole custom action list on
        // config.
        config.customActions = listOf(
          CustomAccessibilityAction(label=deleteLabel, action=AlbumsScreenLambda0(24, deleteState)), 
          CustomAccessibilityAction(label=clearLabel, action=AlbumsScreenLambda0(25, clearState)))
      }
      else -> {
        config.customActions = listOf(
          CustomAccessibilityAction(label=deleteLabel, action=PinPadLambda6(4, deleteState)), 
          CustomAccessibilityAction(label=clearLabel, action=PinPadLambda6(6, clearState)))
      }
    }
  }
}
