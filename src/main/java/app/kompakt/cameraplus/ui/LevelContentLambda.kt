/*
 * Restartable content lambda that calls Level, Thirds or BackArrow, picked by kind, and passes the
 * stored change flags with bit 1 set through updateChangedFlags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class LevelContentLambda(private val changed: Int, private val kind: Int) : (Composer, Int) -> Unit {
    // Recomposes the matching composable with its stored change flags
    override fun invoke(composer: Composer, ignored: Int) {
        // Any kind other than 1 or 2 calls Level, the same as kind 0.
        when (kind) {
            0 -> Level(updateChangedFlags(changed or 1), composer)
            1 -> Thirds(updateChangedFlags(changed or 1), composer)
            2 -> BackArrow(updateChangedFlags(changed or 1), composer)
            else -> Level(updateChangedFlags(changed or 1), composer)
        }
    }
}
