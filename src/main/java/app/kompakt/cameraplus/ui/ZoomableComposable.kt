/*
 * Calls Zoomable again with the same captured arguments.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

import app.kompakt.cameraplus.Shot

internal class ZoomableComposable(
  private val shot: Shot,
  private val description: String,
  private val zoom: ZoomState,
  private val onNext: Function0<Unit>,
  private val onBack: Function0<Unit>,
  private val zoomPart: Array<(() -> Bitmap?)?>,
  private val onCode: (String) -> Unit,
  private val changed: Int
) {
  @Composable
  operator fun invoke(): Unit {
    Zoomable(
        shot, description, zoom, onNext,
        onBack,
        zoomPart,
        onCode,
    )
  }
}
