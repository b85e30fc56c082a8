/*
 * Replays one of eight two-argument composables. Both arguments are stored as Any, and classId
 * chooses the callee and the casts.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Shot

class CommonKtExternalSyntheticLambda3(
    val changed: Int,
    val classId: Int,
    val first: Any,
    val second: Any
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // classId must match the types stored in first and second, or the cast throws
        // ClassCastException. Any value of 7 or more reaches ShareScreen.
        when (classId) {
            0 -> ValueRow(first as String, second as String)
            1 -> ModeSwitch(first as Mode, second as Modifier)
            2 -> DocScreen(first as Document, second as Nav)
            3 -> WatchControls(first as VideoState, second as ZoomState)
            4 -> PinMissing(first as Function0<Unit>, second as Function0<Unit>)
            5 -> ZoomBar(first as ZoomState, second as Function0<Unit>)
            6 -> Details(first as Shot, second as Function0<Unit>)
            else -> ShareScreen(first as List<Shot>, second as Function0<Unit>)
        }
    }
}
