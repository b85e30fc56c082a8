/*
 * Paints a black ring that fits the canvas and, when filled is true, a solid dot of radius 7dp at
 * its centre.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

class RingDrawing(val filled: Boolean) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        val stroke = with(drawScope) { 2.25.dp.toPx() }
        // The radius subtracts the stroke so that the ring's outer edge meets the shorter side. In
        // a 24dp box the radius is (24 - 2.25) / 2 = 10.875dp, and half the stroke brings the
        // outer edge to 12dp.
        drawScope.drawCircle(color = Color.Black, radius = (drawScope.size.minDimension - stroke) / 2, style = Stroke(width = stroke))
        if (filled) {
            drawScope.drawCircle(color = Color.Black, radius = with(drawScope) { 7.dp.toPx() })
        }
    }
}
