/*
 * Replays a GlyphIcon call with the saved glyph, size, colour and defaults mask, after ORing bit 0
 * into the changed mask and passing it through updateChangedFlags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color

class CommonKtExternalSyntheticLambda7(
    val glyph: Glyph,
    val size: Float,
    val color: Color,
    val changed: Int,
    val defaults: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        val chchg = AnchoredGroupPath.updateChangedFlags(changed or 1)
        GlyphIcon(glyph, size, color, p1, chchg, defaults)
    }
}
