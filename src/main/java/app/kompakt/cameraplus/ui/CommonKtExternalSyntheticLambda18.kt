/*
 * Replays a RadioCircle call with the saved selected flag and modifier, after ORing bit 0 into the
 * changed mask and passing it through updateChangedFlags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

class CommonKtExternalSyntheticLambda18(
    val selected: Boolean,
    val modifier: Modifier,
    val changed: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        RadioCircle(selected, modifier, p1, chchg)
    }
}
