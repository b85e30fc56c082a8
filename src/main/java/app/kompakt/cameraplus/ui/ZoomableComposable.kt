/*
 * Calls Zoomable again with the same captured arguments, so Compose can restart that composable by
 * itself.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

import app.kompakt.cameraplus.Shot

internal class ZoomableComposable(
  private val shot: Shot,
  private val name: String,
  private val zoom: ZoomState,
  private val spotWanted: Function0<Unit>,
  private val spotFire: Function0<Unit>,
  private val bins: Array<(() -> Bitmap?)?>,
  private val modifier: (String) -> Unit,
  private val changed: Int
) {
  @Composable
  operator fun invoke(): Unit {
    Zoomable(
        shot, name, zoom, spotWanted,
        spotFire,
        bins,
        modifier,
    )
  }
}
