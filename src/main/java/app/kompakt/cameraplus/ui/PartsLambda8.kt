/*
 * Holds one captured float and, chosen by classId, applies it either as a Z rotation on a graphics
 * layer scope or as the fill fraction of a rounded bar in a draw scope. Each branch casts the
 * scope without a check, so the caller must pass the scope type that matches the id.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Rotates a layer by value degrees, or (id 2) draws a bar filled to the given fraction.
class PartsLambda8(val classId: Int, val value: Float) : (Any?) -> Unit {
    override fun invoke(scope: Any?) {
        when (classId) {
            0 -> { (scope as GraphicsLayerScope).rotationZ = value }
            1 -> { (scope as GraphicsLayerScope).rotationZ = value }
            2 -> {
                with(scope as DrawScope) {
                    // Using half the height as the corner radius makes both ends fully round, so a
                    // 20px-high bar gets radius 10.
                    val r = size.height / 2
                    val corner = CornerRadius(r, r)
                    // The fill starts at the left edge and spans width times value, so value 0.25
                    // on a 200px bar fills 50px. Values outside 0..1 are used as given.
                    drawRoundRect(Color.Black, size = Size(size.width * value, size.height), cornerRadius = corner)
                    // The outline covers the full size and is drawn after the fill, so the border
                    // shows at any fraction, including 0.
                    drawRoundRect(Color.Black, style = Stroke(width = 1.5.dp.toPx()), cornerRadius = corner)
                }
            }
            3 -> { (scope as GraphicsLayerScope).rotationZ = value }
            4 -> { (scope as GraphicsLayerScope).rotationZ = value }
            else -> { (scope as GraphicsLayerScope).rotationZ = value }
        }
    }
}
