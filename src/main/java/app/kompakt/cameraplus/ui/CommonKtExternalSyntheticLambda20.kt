/*
 * Replays a Dotted or QrImage call with the saved modifier: classId 0 picks Dotted and every other
 * value picks QrImage.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class CommonKtExternalSyntheticLambda20(
    val modifier: Modifier,
    val changed: Int,
    val classId: Int
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> Dotted(modifier)
            else -> QrImage(modifier)
        }
    }
}
