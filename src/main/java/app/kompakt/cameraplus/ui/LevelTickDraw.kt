/*
 * Draws a level indicator centred on the canvas: two short ticks along the angle major and one
 * long line through the centre at the angle rotation. Each mark is drawn twice, a wide stroke
 * under a narrow one of the other colour, which gives it an outline. tilted swaps the line's two
 * colours and widens its core from 2dp to 4dp.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class LevelTickDraw(val major: Int, val rotation: Int, val tilted: Boolean) :
    (DrawScope) -> Unit {

    override fun invoke(scope: DrawScope) {
        with(scope) {
            val middle = Offset(size.width / 2, size.height / 2)
            // Half-length of the line is 30% of the shorter side, e.g. 300px on a 1000x1600
            // canvas.
            val lineRadius = min(size.width, size.height) * 0.3f
            val block = 10.dp.toPx()
            val quadrantLengthPx = 22.dp.toPx()
            var edge = 2.dp.toPx()
            val narrow = 4.dp.toPx()
            // Angles are degrees from the positive x axis; since Compose's y axis points down, 90
            // points straight down.
            val tickAngle = Math.toRadians(major.toDouble())
            val tickDir = Offset(cos(tickAngle).toFloat(), sin(tickAngle).toFloat())
            // One tick outside the line on each side: dark outline first, white core on top
            for (side in listOf(-1f, 1f)) {
                // Each tick starts 10dp past the line's end radius and runs 22dp outward; side -1
                // mirrors it through the centre.
                val inner = lineRadius + block
                val start = middle + tickDir * (side * inner)
                val end = middle + tickDir * ((inner + quadrantLengthPx) * side)
                // The black under-stroke is 6dp against the 4dp white core, which leaves a 1dp
                // black rim on each side.
                drawLine(
                    color = Color.Black,
                    start = start,
                    end = end,
                    strokeWidth = 2.dp.toPx() + narrow,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = Color.White,
                    start = start,
                    end = end,
                    strokeWidth = narrow,
                    cap = StrokeCap.Round
                )
            }
            val lineAngle = Math.toRadians(rotation.toDouble())
            val lineDir = Offset(cos(lineAngle).toFloat(), sin(lineAngle).toFloat())
            // When tilted the core becomes 4dp inside a 6dp outline; otherwise it is 2dp inside
            // 4dp.
            if (tilted) {
                edge = narrow
            }
            // Level shows a white core with a black rim; tilted inverts this to a black core with
            // a white rim.
            drawLine(
                color = if (tilted) Color.White else Color.Black,
                start = middle - lineDir * lineRadius,
                end = middle + lineDir * lineRadius,
                strokeWidth = 2.dp.toPx() + edge,
                cap = StrokeCap.Round
            )
            drawLine(
                color = if (tilted) Color.Black else Color.White,
                start = middle - lineDir * lineRadius,
                end = middle + lineDir * lineRadius,
                strokeWidth = edge,
                cap = StrokeCap.Round
            )
        }
    }
}
