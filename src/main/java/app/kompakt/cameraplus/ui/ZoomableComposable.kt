/*
 * Calls Zoomable again with the same captured arguments, so Compose can restart that composable by
 * itself.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import app.kompakt.cameraplus.Shot

internal class ZoomableComposable(
  private val shot: Shot,
  private val name: String,
  private val zoom: ZoomState,
  private val spotWanted: Function0<Unit>,
  private val spotFire: Function0<Unit>,
  private val bins: Array<Function0<Unit>>,
  private val modifier: Function1<Any?, Unit>,
  private val changed: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, force: Int): Unit {
    // The captured changed flags get their lowest bit set before updateChangedFlags, which marks
    // the rerun as forced.
    Zoomable(
        shot, name, zoom, spotWanted,
        spotFire,
        bins,
        modifier,
        composer,
        updateChangedFlags(flags=changed.or(other=1))
    )
  }
}
