/*
 * Restartable content lambda that calls Level, Thirds or BackArrow, picked by kind.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable

class LevelContentLambda(private val changed: Int, private val kind: Int) {
    // Recomposes the matching composable
    @Composable
    operator fun invoke() {
        // Any kind other than 1 or 2 calls Level, the same as kind 0.
        when (kind) {
            0 -> Level()
            1 -> Thirds()
            2 -> BackArrow()
            else -> Level()
        }
    }
}
