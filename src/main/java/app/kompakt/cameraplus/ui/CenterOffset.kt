/*
 * Turns a circle's centre and radius into the rounded top-left pixel offset, ignoring density; for
 * example, centre (100.4, 50) with radius 20 gives (80, 30).
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

class CenterOffset(
    private val center: Offset,
    private val radius: Float,
) : Function1<Density, IntOffset> {
    override operator fun invoke(density: Density): IntOffset = IntOffset(
        (center.x - radius).roundToInt(),
        (center.y - radius).roundToInt(),
    )
}
