/*
 * Replays an AddSquare or WholeKey call with the saved name and onClick: classId 0 picks AddSquare
 * and any other value picks WholeKey.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class CommonKtExternalSyntheticLambda13(
    val name: String,
    val onClick: () -> Unit,
    val changed: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // The forwarded mask is the saved one with bit 0 ORed in, passed through
        // updateChangedFlags.
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        when (classId) {
            0 -> AddSquare(name, onClick, p1, chchg)
            else -> WholeKey(name, onClick, p1, chchg)
        }
    }
}
