/*
 * Replays a RadioCircle call with the saved selected flag and modifier.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class CommonKtExternalSyntheticLambda18(
    val selected: Boolean,
    val modifier: Modifier,
    val changed: Int
) {
    @Composable
    operator fun invoke() {
        RadioCircle(selected, modifier)
    }
}
