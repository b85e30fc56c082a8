/*
 * Replays a RowDivider call with the saved thickness and defaults mask, after ORing bit 0 into the
 * changed mask and passing it through updateChangedFlags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class CommonKtExternalSyntheticLambda14(
    val thickness: Float,
    val changed: Int,
    val defaults: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        RowDivider(thickness, p1, chchg, defaults)
    }
}
