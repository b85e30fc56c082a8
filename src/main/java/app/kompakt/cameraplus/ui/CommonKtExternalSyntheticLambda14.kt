/*
 * Replays a RowDivider call with the saved inset.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class CommonKtExternalSyntheticLambda14(
    val inset: Float,
    val changed: Int,
    val defaults: Int
) {
    @Composable
    operator fun invoke() {
        RowDivider(inset.dp)
    }
}
