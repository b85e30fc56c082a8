/*
 * Installs two custom accessibility actions, labelled firstLabel and secondLabel, whose handlers
 * are built around firstState and lastNameFor respectively.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.customActions

internal class SemanticsActions(
  private val firstLabel: String,
  private val secondLabel: String,
  private val firstState: MutableState<String>,
  private val lastNameFor: MutableState<String>,
  private val variant: Int
) : Function1<SemanticsConfiguration, Unit> {
  override fun invoke(config: SemanticsConfiguration): Unit {
    when (variant) {
      0 -> {
        // Variant 0 builds the handlers with AlbumsScreenLambda0 codes 24 and 25, and any other
        // variant uses PinPadLambda6 codes 4 and 6. Each call sets the whole custom action list on
        // config.
        config.customActions = listOf<CustomAccessibilityAction>(
          CustomAccessibilityAction(label=firstLabel, action=AlbumsScreenLambda0(24, firstState)), 
          CustomAccessibilityAction(label=secondLabel, action=AlbumsScreenLambda0(25, lastNameFor)))
      }
      else -> {
        config.customActions = listOf<CustomAccessibilityAction>(
          CustomAccessibilityAction(label=firstLabel, action=PinPadLambda6(4, firstState)), 
          CustomAccessibilityAction(label=secondLabel, action=PinPadLambda6(6, lastNameFor)))
      }
    }
  }
}
