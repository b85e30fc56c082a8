/*
 * Captures a composable's arguments so the runtime can call it again with a new composer. classId
 * chooses which function is called and what type payload is cast to.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

// Restarts Countdown (id 0) or TimerKey with the captured arguments.
class PartsLambda9(
    val payload: Any?,
    val value: Int,
    val changed: Int,
    val classId: Int
) : (Any?, Any?) -> Any {
    override fun invoke(composer: Any?, flags: Any?): Any {
        val impl = composer as ComposerImpl
        when (classId) {
            0 -> {
                // Setting the lowest bit of changed before updateChangedFlags marks this as a
                // forced call, so Countdown recomposes instead of skipping.
                Countdown(value, AnchoredGroupPath.updateChangedFlags(changed or 1), impl, payload as Modifier)
                return kotlin.Unit
            }
            else -> { TimerKey(value, payload as () -> kotlin.Unit, impl, AnchoredGroupPath.updateChangedFlags(changed or 1)); return kotlin.Unit }
        }
    }
}
