/*
 * Re-runs Viewer with the captured shots, shotHeight, listener and the two callbacks when Compose
 * restarts the group.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import app.kompakt.cameraplus.Shot

class GalleryScreenLambda58(
    val shots: List<Shot>,
    val shotHeight: Int,
    val shotChangedListener: (Int) -> Unit,
    val pag: () -> Unit,
    val con: () -> Unit,
    val line: Int,
    val kind: Int
) {
    @Composable
    operator fun invoke() {
        Viewer(
            this.shots,
            this.shotHeight,
            this.shotChangedListener,
            this.pag,
            this.con,
        )
    }
}
