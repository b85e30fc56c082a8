/*
 * Picks a zoom action on zoom by kind. A value of 2 doubles the scale, 4 and 5 step
 * down or up to the next whole level, and every other value resets the zoom to 1. Cases 2 and 3
 * return true; the rest return Unit.
 */
package app.kompakt.cameraplus.ui

import kotlin.math.ceil
import kotlin.math.floor

class GalleryScreenLambda64(
    val zoom: ZoomState,
    val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        when (this.kind) {
            0 -> {
                this.zoom.zoomTo(1.0f)
                return Unit
            }
            1 -> {
                this.zoom.zoomTo(1.0f)
                return Unit
            }
            2 -> {
                this.zoom.zoomTo(this.zoom.scale * 2.0f)
                return true
            }
            3 -> {
                this.zoom.zoomTo(1.0f)
                return true
            }
            4 -> {
                // The 0.01 makes an exact whole scale drop a full level: 2.0 gives ceil(1.99) - 1
                // = 1, and 2.5 gives 3 - 1 = 2.
                this.zoom.zoomTo(ceil(this.zoom.scale - 0.01f) - 1.0f)
                return Unit
            }
            5 -> {
                // 2.0 gives floor(2.01) + 1 = 3, and 2.4 gives 2 + 1 = 3.
                this.zoom.zoomTo(floor(this.zoom.scale + 0.01f) + 1.0f)
                return Unit
            }
            else -> {
                this.zoom.zoomTo(1.0f)
                return Unit
            }
        }
    }
}
