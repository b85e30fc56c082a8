/*
 * Replays an AddSquare or WholeKey call with the saved name and onClick: classId 0 picks AddSquare
 * and any other value picks WholeKey.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable

class CommonKtExternalSyntheticLambda13(
    val name: String,
    val onClick: () -> Unit,
    val changed: Int,
    val classId: Int
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> AddSquare(name, onClick)
            else -> WholeKey(name, onClick)
        }
    }
}
