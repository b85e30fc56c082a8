/*
 * Places a measured child at the centre of the maximum constraints and draws it on a layer built
 * from the captured scale.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import androidx.compose.ui.unit.Constraints

internal class CenteredPlacement(
  private val placeable: Placeable,
  private val constraints: Constraints,
  private val scale: Float
) : Function1<PlacementScope, Unit> {
  override fun invoke(scope: PlacementScope): Unit {
    // Uses integer halving: maxWidth 1080 and width 800 give x = 140, and a child wider than
    // maxWidth gets a negative x.
    val x: Int = constraints.maxWidth.minus(placeable.width).div(other=2)
    val y: Int = constraints.maxHeight.minus(placeable.height).div(other=2)
    with(scope) {
      placeable.placeWithLayer(
        x=x, 
        y=y,
        layerBlock=PartsLambda8(1, scale)
      )
    }
  }
}
