/*
 * A function object whose behavior is chosen by classId, and every branch returns Unit. Branch 0
 * draws a vertical scroll bar into the DrawScope it receives, asking action for the current
 * BarPlace each time it draws. Branches 1 and 3, and every classId not listed, call action only
 * when the input is true. Branch 2 calls action on every call.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

class PagingScrollBar(
    val classId: Int,
    val action: () -> Any?,
) : (Any?) -> Any {
    override fun invoke(input: Any?): Any {
        when (classId) {
            0 -> {
                val scope = input as DrawScope
                val thumb = action() as BarPlace?
                if (thumb != null) {
                    // Half the track width is used as both radii, so the track ends and the thumb
                    // ends are fully rounded.
                    val corner =
                        CornerRadius(
                            scope.size.width / 2,
                            scope.size.width / 2,
                        )
                    // Track outline
                    scope.drawRoundRect(
                        color = Color.Black,
                        cornerRadius = corner,
                        style = Stroke(width = with(scope) { 1.5.dp.toPx() }),
                    )
                    // Clamping keeps the thumb within the track when span is below 0 or above 1.
                    val span = thumb.span.coerceIn(0f, 1f)
                    // Thumb height: proportional to the visible span, but at least 20dp (or the whole track)
                    val thumbHeight =
                        max(
                            scope.size.height * span,
                            min(scope.size.height, with(scope) { 20.dp.toPx() }),
                        )
                    // Worked example: height 100px, span 0.25, 20dp = 50px. The thumb height is
                    // max(25, 50) = 50. With start 0.375, the ratio is 0.375 / 0.75 = 0.5, so top
                    // = (100 - 50) * 0.5 = 25.
                    val top =
                        if (span >= 1f) {
                            // When the span is full the thumb fills the track, and the division by
                            // 1 - span would be by zero.
                            0f
                        } else {
                            (scope.size.height - thumbHeight) *
                                    (thumb.start / (1f - span)).coerceIn(0f, 1f)
                        }
                    scope.drawRoundRect(
                        color = Color.Black,
                        topLeft = Offset(0f, top),
                        size = Size(scope.size.width, thumbHeight),
                        cornerRadius = corner,
                    )
                }
                return Unit
            }

            1 -> {
                if ((input as Boolean)) {
                    action()
                }
                return Unit
            }

            2 -> {
                // The cast throws ClassCastException unless the input is an Offset.
                val idx = input as Offset
                action()
                return Unit
            }

            3 -> {
                if ((input as Boolean)) {
                    action()
                }
                return Unit
            }
        }
        if ((input as Boolean)) {
            action()
        }
        return Unit
    }
}
