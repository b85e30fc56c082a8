/*
 * Draws one line-art glyph, picked by glyph, into a DrawScope. Every coordinate is a
 * fraction of the canvas width, so the same numbers serve any size. Outlines use a round-capped
 * stroke that is 8.5% of that width, and straight segments go through glyphLine with fractional
 * endpoints. Where one shape must hide what lies behind it, the shape is first filled with backdrop
 * and then stroked in color, so the order of draws inside a branch matters.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class GlyphDrawing(
    val color: Color,
    val glyph: Glyph
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        // Only the width is read and both x and y scale by it, so shapes keep their proportions
        // only on a square canvas.
        val size = scope.size.width
        // At 48px the stroke is 48 * 0.085 = 4.08px; it grows and shrinks with the glyph.
        val strokeWidth = size * 0.085f
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        // contrasting fill drawn behind outlines
        val backdrop = if (color == Color.White) Color.Black else Color.White
        when (glyph) {
            // The back rectangle is stroked first. The front one is then filled with backdrop, which
            // hides the part of the back outline it covers, and is stroked after that. The four
            // lines that follow form two zigzags inside the front rectangle.
            Glyph.Albums -> {
                val inset = size * 0.1f
                scope.drawRoundRect(color, Offset(size * 0.24f, inset), Size(size * 0.64f, size * 0.56f), CornerRadius(size * 0.08f, size * 0.08f), stroke)
                scope.drawRoundRect(backdrop, Offset(inset, size * 0.3f), Size(size * 0.64f, size * 0.58f), CornerRadius(size * 0.08f, size * 0.08f))
                scope.drawRoundRect(color, Offset(inset, size * 0.3f), Size(size * 0.64f, size * 0.58f), CornerRadius(size * 0.08f, size * 0.08f), stroke)
                glyphLine(scope, color, size, strokeWidth, 0.14f, 0.8f, 0.34f, 0.6f)
                glyphLine(scope, color, size, strokeWidth, 0.34f, 0.6f, 0.52f, 0.78f)
                glyphLine(scope, color, size, strokeWidth, 0.46f, 0.72f, 0.56f, 0.64f)
                glyphLine(scope, color, size, strokeWidth, 0.56f, 0.64f, 0.7f, 0.78f)
            }
            // Angles start at the positive x axis and run clockwise, so a start of 180 with a
            // sweep of 180 covers the top half of the oval. Its centre is at y = 0.1 + 0.44 / 2 =
            // 0.32, and the two vertical lines carry the arc ends down to the rectangle's top at
            // 0.44.
            Glyph.Lock -> {
                scope.drawRoundRect(color, Offset(size * 0.18f, size * 0.44f), Size(size * 0.64f, size * 0.46f), CornerRadius(size * 0.08f, size * 0.08f), stroke)
                scope.drawArc(color, 180f, 180f, false, Offset(size * 0.3f, size * 0.1f), Size(size * 0.4f, size * 0.44f), 1f, stroke)
                glyphLine(scope, color, size, strokeWidth, 0.3f, 0.32f, 0.3f, 0.44f)
                glyphLine(scope, color, size, strokeWidth, 0.7f, 0.32f, 0.7f, 0.44f)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.6f, 0.5f, 0.74f)
            }
            Glyph.Fingerprint -> {
                // Draws four concentric arcs around (0.5, 0.56), each smaller in both radius and
                // sweep. For i = 0 the radius is 0.4, the sweep is 200 and the start is 270 - 100
                // = 170, so every arc stays centred on straight up. For i = 3 the radius is 0.1,
                // the sweep is 140 and the start is 200.
                listOf(0.4f, 0.3f, 0.2f, 0.1f).forEachIndexed { i, radius ->
                    val sweep = 200.0f - i * 20.0f
                    scope.drawArc(color, 270.0f - sweep / 2f, sweep, false, Offset((0.5f - radius) * size, (0.56f - radius) * size), Size(2f * size * radius, 2f * size * radius), 1f, stroke)
                }
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.5f, 0.5f, 0.74f)
            }
            Glyph.Sliders -> {
                // Each pair holds a row's y and its knob's x. The knob is filled with backdrop
                // before it is outlined, which blanks the horizontal line where the knob sits.
                for ((y, x) in listOf(Pair(0.24f, 0.64f), Pair(0.5f, 0.36f), Pair(0.76f, 0.6f))) {
                    glyphLine(scope, color, size, strokeWidth, 0.12f, y, 0.88f, y)
                    val knobRadius = size * 0.1f
                    scope.drawCircle(backdrop, knobRadius, Offset(x * size, y * size))
                    scope.drawCircle(color, knobRadius, Offset(x * size, y * size), style = Stroke(width = strokeWidth))
                }
            }
            Glyph.History -> {
                // The arc runs clockwise from 200 to 500 (that is, 140) degrees with radius 0.36,
                // leaving a 60-degree gap on the left. Its start point, (0.5 + 0.36 cos 200, 0.5 +
                // 0.36 sin 200) ≈ (0.16, 0.38), is where the next two short lines meet.
                scope.drawArc(color, 200.0f, 300.0f, false, Offset(size * 0.14f, size * 0.14f), Size(size * 0.72f, size * 0.72f), 1f, stroke)
                glyphLine(scope, color, size, strokeWidth, 0.16f, 0.38f, 0.08f, 0.23f)
                glyphLine(scope, color, size, strokeWidth, 0.16f, 0.38f, 0.32f, 0.34f)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.3f, 0.5f, 0.52f)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.52f, 0.64f, 0.62f)
            }
            Glyph.Mic -> {
                // The corner radius of 0.14 is half of the 0.28 width, so both ends are full
                // semicircles.
                scope.drawRoundRect(color, Offset(size * 0.36f, size * 0.08f), Size(size * 0.28f, size * 0.5f), CornerRadius(size * 0.14f, size * 0.14f), stroke)
                // A start of 0 with a sweep of 180 takes the lower half of the oval. Its bottom is
                // at 0.22 + 0.52 = 0.74, which is where the stem line begins.
                scope.drawArc(color, 0.0f, 180.0f, false, Offset(size * 0.22f, size * 0.22f), Size(size * 0.56f, size * 0.52f), 1f, stroke)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.74f, 0.5f, 0.9f)
                glyphLine(scope, color, size, strokeWidth, 0.34f, 0.9f, 0.66f, 0.9f)
            }
            Glyph.Send -> {
                // Builds a closed four-point outline with its tip at (0.9, 0.5) and a notch at
                // (0.26, 0.5). The line after it runs from the notch along the middle to 0.56.
                val path = Path()
                path.moveTo(size * 0.12f, size * 0.14f)
                path.lineTo(size * 0.9f, size * 0.5f)
                path.lineTo(size * 0.12f, size * 0.86f)
                path.lineTo(size * 0.26f, size * 0.5f)
                path.close()
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                glyphLine(scope, color, size, strokeWidth, 0.26f, 0.5f, 0.56f, 0.5f)
            }
            Glyph.Stop -> {
                // The square is filled, not stroked; its side of 0.46 centres it, since 0.27 +
                // 0.46 / 2 = 0.5.
                scope.drawRect(color, Offset(size * 0.27f, size * 0.27f), Size(size * 0.46f, size * 0.46f))
            }
            Glyph.Plus -> {
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.14f, 0.5f, 0.86f)
                glyphLine(scope, color, size, strokeWidth, 0.14f, 0.5f, 0.86f, 0.5f)
            }
            Glyph.Photo -> {
                val inset = size * 0.12f
                scope.drawRoundRect(color, Offset(inset, inset), Size(size * 0.76f, size * 0.76f), CornerRadius(inset, inset), stroke)
                scope.drawCircle(color, size * 0.07f, Offset(size * 0.64f, size * 0.36f), style = stroke)
                glyphLine(scope, color, size, strokeWidth, 0.14f, 0.72f, 0.38f, 0.5f)
                glyphLine(scope, color, size, strokeWidth, 0.38f, 0.5f, 0.62f, 0.74f)
                glyphLine(scope, color, size, strokeWidth, 0.54f, 0.66f, 0.66f, 0.56f)
                glyphLine(scope, color, size, strokeWidth, 0.66f, 0.56f, 0.86f, 0.74f)
            }
            Glyph.Camera -> {
                // Eight points are closed into one outline, with a raised section between x 0.33
                // and 0.67 that lifts to y 0.18. The circle of radius 0.15 sits inside it at (0.5,
                // 0.55).
                val path = Path()
                path.moveTo(size * 0.1f, size * 0.3f)
                path.lineTo(size * 0.33f, size * 0.3f)
                path.lineTo(size * 0.4f, size * 0.18f)
                path.lineTo(size * 0.6f, size * 0.18f)
                path.lineTo(size * 0.67f, size * 0.3f)
                path.lineTo(size * 0.9f, size * 0.3f)
                path.lineTo(size * 0.9f, size * 0.82f)
                path.lineTo(size * 0.1f, size * 0.82f)
                path.close()
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                scope.drawCircle(color, size * 0.15f, Offset(size * 0.5f, size * 0.55f), style = stroke)
            }
            Glyph.Close -> {
                glyphLine(scope, color, size, strokeWidth, 0.22f, 0.22f, 0.78f, 0.78f)
                glyphLine(scope, color, size, strokeWidth, 0.78f, 0.22f, 0.22f, 0.78f)
            }
            Glyph.Check -> {
                glyphLine(scope, color, size, strokeWidth, 0.18f, 0.52f, 0.4f, 0.76f)
                glyphLine(scope, color, size, strokeWidth, 0.4f, 0.76f, 0.84f, 0.22f)
            }
            Glyph.Trash -> {
                glyphLine(scope, color, size, strokeWidth, 0.16f, 0.24f, 0.84f, 0.24f)
                glyphLine(scope, color, size, strokeWidth, 0.38f, 0.24f, 0.4f, 0.12f)
                glyphLine(scope, color, size, strokeWidth, 0.4f, 0.12f, 0.6f, 0.12f)
                glyphLine(scope, color, size, strokeWidth, 0.6f, 0.12f, 0.62f, 0.24f)
                // This path is left open, so no edge is drawn between (0.24, 0.24) and (0.76,
                // 0.24); the bar drawn at y 0.24 covers that span.
                val path = Path()
                path.moveTo(size * 0.24f, size * 0.24f)
                path.lineTo(size * 0.29f, size * 0.88f)
                path.lineTo(size * 0.71f, size * 0.88f)
                path.lineTo(size * 0.76f, size * 0.24f)
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                glyphLine(scope, color, size, strokeWidth, 0.43f, 0.4f, 0.44f, 0.72f)
                glyphLine(scope, color, size, strokeWidth, 0.57f, 0.4f, 0.56f, 0.72f)
            }
            // All three glyphs share the same six-point outline. FlashOff and FlashAuto add
            // marks on top of it, and Flash draws the outline alone.
            Glyph.Flash, Glyph.FlashOff, Glyph.FlashAuto -> {
                val path = Path()
                path.moveTo(size * 0.58f, size * 0.08f)
                path.lineTo(size * 0.24f, size * 0.56f)
                path.lineTo(size * 0.48f, size * 0.56f)
                path.lineTo(size * 0.42f, size * 0.92f)
                path.lineTo(size * 0.76f, size * 0.44f)
                path.lineTo(size * 0.52f, size * 0.44f)
                path.close()
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                if (glyph == Glyph.FlashOff) {
                    scope.drawLine(backdrop, Offset(size * 0.14f, size * 0.14f), Offset(size * 0.86f, size * 0.86f), strokeWidth * 2.6f)
                    glyphLine(scope, color, size, strokeWidth, 0.14f, 0.14f, 0.86f, 0.86f)
                }
                if (glyph == Glyph.FlashAuto) {
                    // Draws three segments in the lower right: two legs that meet at (0.81, 0.62)
                    // and a crossbar at y 0.84.
                    glyphLine(scope, color, size, strokeWidth, 0.68f, 0.94f, 0.81f, 0.62f)
                    glyphLine(scope, color, size, strokeWidth, 0.81f, 0.62f, 0.94f, 0.94f)
                    glyphLine(scope, color, size, strokeWidth, 0.72f, 0.84f, 0.9f, 0.84f)
                }
            }
            Glyph.Search -> {
                // The line below starts on the circle's edge, since 0.43 + 0.3 / sqrt 2 ≈ 0.64,
                // which is close to the 0.65 it uses.
                scope.drawCircle(color, size * 0.3f, Offset(size * 0.43f, size * 0.43f), style = stroke)
                glyphLine(scope, color, size, strokeWidth, 0.65f, 0.65f, 0.88f, 0.88f)
            }
            Glyph.Pencil -> {
                // Builds a closed five-point outline along the diagonal. The extra line from
                // (0.58, 0.22) to (0.78, 0.42) runs parallel to the outline's edge from (0.7, 0.1)
                // to (0.9, 0.3).
                val path = Path()
                path.moveTo(size * 0.7f, size * 0.1f)
                path.lineTo(size * 0.9f, size * 0.3f)
                path.lineTo(size * 0.34f, size * 0.86f)
                path.lineTo(size * 0.1f, size * 0.9f)
                path.lineTo(size * 0.14f, size * 0.66f)
                path.close()
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                glyphLine(scope, color, size, strokeWidth, 0.58f, 0.22f, 0.78f, 0.42f)
            }
            Glyph.Video -> {
                scope.drawRoundRect(color, Offset(size * 0.08f, size * 0.28f), Size(size * 0.56f, size * 0.44f), CornerRadius(size * 0.08f, size * 0.08f), stroke)
                // The open path starts at x 0.64, the rectangle's right edge (0.08 + 0.56), so the
                // trapezoid attaches to the rectangle without drawing a fourth side.
                val path = Path()
                path.moveTo(size * 0.64f, size * 0.44f)
                path.lineTo(size * 0.92f, size * 0.3f)
                path.lineTo(size * 0.92f, size * 0.7f)
                path.lineTo(size * 0.64f, size * 0.56f)
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            Glyph.Info -> {
                val center = size * 0.5f
                scope.drawCircle(color, size * 0.38f, Offset(center, center), style = stroke)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.46f, 0.5f, 0.7f)
                // The dot is sized from the stroke width rather than the canvas: 0.75 * 4.08 ≈
                // 3.06px at 48px. It is centred above the line that starts at 0.46.
                scope.drawCircle(color, strokeWidth * 0.75f, Offset(center, size * 0.32f))
            }
            Glyph.Play -> {
                val path = Path()
                path.moveTo(size * 0.3f, size * 0.18f)
                path.lineTo(size * 0.82f, size * 0.5f)
                path.lineTo(size * 0.3f, size * 0.82f)
                path.close()
                scope.drawPath(path, color)
            }
            Glyph.Pause -> {
                // Draws two filled bars, each 0.16 wide and 0.6 tall, with a gap of 0.16 between x
                // 0.42 and 0.58.
                scope.drawRect(color, Offset(size * 0.26f, size * 0.2f), Size(size * 0.16f, size * 0.6f))
                scope.drawRect(color, Offset(size * 0.58f, size * 0.2f), Size(size * 0.16f, size * 0.6f))
            }
            Glyph.TextScan -> {
                // each corner: start point and the directions of its two arms
                for (corner in listOf(listOf(0.12f, 0.12f, 1.0f, 1.0f), listOf(0.88f, 0.12f, -1.0f, 1.0f), listOf(0.12f, 0.88f, 1.0f, -1.0f), listOf(0.88f, 0.88f, -1.0f, -1.0f))) {
                    // dx and dy are ±1, so each arm is 0.2 long and points inward. For example,
                    // the corner at (0.88, 0.12) gets arms ending at x 0.68 and y 0.32.
                    val x = corner[0]
                    val y = corner[1]
                    val dx = corner[2]
                    val dy = corner[3]
                    glyphLine(scope, color, size, strokeWidth, x, y, dx * 0.2f + x, y)
                    glyphLine(scope, color, size, strokeWidth, x, y, x, dy * 0.2f + y)
                }
                glyphLine(scope, color, size, strokeWidth, 0.32f, 0.38f, 0.68f, 0.38f)
                glyphLine(scope, color, size, strokeWidth, 0.32f, 0.5f, 0.68f, 0.5f)
                glyphLine(scope, color, size, strokeWidth, 0.32f, 0.62f, 0.56f, 0.62f)
            }
            Glyph.Share -> {
                // The open path outlines a box whose top is left open between x 0.3 and 0.7. The
                // vertical line and its two slanted strokes, which meet at (0.5, 0.1), pass
                // through that opening.
                val path = Path()
                path.moveTo(size * 0.3f, size * 0.4f)
                path.lineTo(size * 0.18f, size * 0.4f)
                path.lineTo(size * 0.18f, size * 0.88f)
                path.lineTo(size * 0.82f, size * 0.88f)
                path.lineTo(size * 0.82f, size * 0.4f)
                path.lineTo(size * 0.7f, size * 0.4f)
                scope.drawPath(path, color, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.1f, 0.5f, 0.62f)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.1f, 0.34f, 0.26f)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.1f, 0.66f, 0.26f)
            }
            Glyph.Timer -> {
                // The circle's top is at 0.57 - 0.34 = 0.23, exactly where the stem below ends, so
                // the stem touches the circle. The third line runs from the centre up to 0.38.
                scope.drawCircle(color, size * 0.34f, Offset(size * 0.5f, size * 0.57f), style = stroke)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.12f, 0.5f, 0.23f)
                glyphLine(scope, color, size, strokeWidth, 0.4f, 0.12f, 0.6f, 0.12f)
                glyphLine(scope, color, size, strokeWidth, 0.5f, 0.57f, 0.5f, 0.38f)
                glyphLine(scope, color, size, strokeWidth, 0.76f, 0.26f, 0.82f, 0.2f)
            }
        }
    }
}
