/*
 * Replays a GlyphIcon call with the saved glyph, size and colour.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class CommonKtExternalSyntheticLambda7(
    val glyph: Glyph,
    val size: Float,
    val color: Color,
    val changed: Int,
    val defaults: Int
) {
    @Composable
    operator fun invoke() {
        GlyphIcon(glyph, size.toInt(), color)
    }
}
