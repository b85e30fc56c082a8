/*
 * Replays a Dotted or QrImage call with the saved modifier: classId 0 picks Dotted and every other
 * value picks QrImage.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

class CommonKtExternalSyntheticLambda20(
    val modifier: Modifier,
    val changed: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Bit 0 is ORed into the saved mask before it goes through updateChangedFlags.
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        when (classId) {
            0 -> Dotted(modifier, p1, chchg)
            else -> QrImage(modifier, p1, chchg)
        }
    }
}
