/*
 * Draws into the DrawScope in two passes. First comes a 1.5 dp outline around the whole area, then
 * a filled rounded rect one segment wide at the step position. Both use a corner radius of half
 * the height, so the ends are fully round.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Outlined pill with a filled segment marking step out of total.
class StepBarDrawing(
    val total: Int,
    val step: Int
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        val cornerRadius: Float = scope.size.height / 2
        val pill: CornerRadius = CornerRadius(cornerRadius, cornerRadius)
        scope.drawRoundRect(
            color = Color.Black,
            cornerRadius = pill,
            style = Stroke(width = with(scope) { 1.5.dp.toPx() })
        )
        // A total below 1 counts as 1 so the division never is by zero. Width 300, total 3 and
        // step 1 give a segment of 100, drawn from x 100 to 200.
        val segment: Float = scope.size.width / (if (this.total < 1) 1 else this.total)
        scope.drawRoundRect(
            color = Color.Black,
            topLeft = Offset(this.step * segment, 0.0f),
            size = Size(segment, scope.size.height),
            cornerRadius = pill
        )
    }
}
