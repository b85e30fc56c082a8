/*
 * Replays one of eight two-argument composables. Both arguments are stored as Any, and classId
 * chooses the callee and the casts. The changed mask gets bit 0 ORed in and goes through
 * updateChangedFlags before the call.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Shot

class CommonKtExternalSyntheticLambda3(
    val changed: Int,
    val classId: Int,
    val first: Any,
    val second: Any
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        // classId must match the types stored in first and second, or the cast throws
        // ClassCastException. Any value of 7 or more reaches ShareScreen.
        when (classId) {
            0 -> ValueRow(first as String, second as String, p1, chchg)
            1 -> ModeSwitch(first as Mode, second as Modifier, p1, chchg)
            2 -> DocScreen(first as Document, second as Nav, p1, chchg)
            3 -> WatchControls(first as VideoState, second as ZoomState, p1, chchg)
            4 -> PinMissing(first as Function0<Unit>, second as Function0<Unit>, p1, chchg)
            5 -> ZoomBar(first as ZoomState, second as Function0<Unit>, p1, chchg)
            6 -> Details(first as Shot, second as Function0<Unit>, p1, chchg)
            else -> ShareScreen(first as List<ShareTarget?>, second as Function0<Unit>, p1, chchg)
        }
    }
}
