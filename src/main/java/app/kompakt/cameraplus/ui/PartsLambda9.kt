/*
 * Captures a composable's arguments so the runtime can call it again. classId chooses which
 * function is called and what type payload is cast to.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Restarts Countdown (id 0) or TimerKey with the captured arguments.
class PartsLambda9(
    val payload: Any?,
    val value: Int,
    val changed: Int,
    val classId: Int
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> Countdown(value, payload as Modifier)
            else -> TimerKey(value, payload as () -> Unit)
        }
    }
}
