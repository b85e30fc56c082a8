/*
 * Zoom callback whose variant picks the job: variants 0 and 2 store the measured size in
 * zoom.area, variants 1 and 3 copy the zoom scale and offset onto a graphics layer, and any other
 * value handles a double tap at an Offset.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize

internal class ZoomStateAction(
  private val zoom: ZoomState,
  private val variant: Int
) : Function1<Any?, Unit> {
  override fun invoke(arg: Any?): Unit {
    when (variant) {
      0 -> {
        zoom.area = arg as IntSize
      }
      1 -> {
        val scope: GraphicsLayerScope = arg as GraphicsLayerScope 
        scope.scaleX = zoom.scale
        scope.scaleY = zoom.scale
        scope.translationX = zoom.offset.x
        scope.translationY = zoom.offset.y
      }
      2 -> {
        zoom.area = arg as IntSize
      }
      3 -> {
        val scope: GraphicsLayerScope = arg as GraphicsLayerScope 
        scope.scaleX = zoom.scale
        scope.scaleY = zoom.scale
        scope.translationX = zoom.offset.x
        scope.translationY = zoom.offset.y
      }
      else -> {
        // Double tap: reset when zoomed in, otherwise zoom in around the tapped point.
        val it: Offset = arg as Offset 
        if (zoom.scale > 1f) {
          zoom.zoomTo(1f)
        }
        else {
          zoom.scale = 2.5f 
          // The offset is (centre minus tap) times 1.5, and 1.5 is 2.5 minus 1; for example, area
          // 1000×800 tapped at (200, 100) gives (450, 450) before zoom.clamp applies scale 2.5.
          zoom.offset = zoom.clamp(Offset((zoom.area.width / 2f - it.x) * 1.5f, (zoom.area.height / 2f - it.y) * 1.5f), 2.5f)
        }
      }
    }
  }
}
