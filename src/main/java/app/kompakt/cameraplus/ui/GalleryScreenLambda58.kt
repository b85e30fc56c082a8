/*
 * Re-runs Viewer with the captured shots, shotHeight, listener and the two callbacks when Compose
 * restarts the group. The incoming changed value is ignored; line, with its lowest bit set, goes
 * through updateChangedFlags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import app.kompakt.cameraplus.Shot

class GalleryScreenLambda58(
    val shots: List<Shot>,
    val shotHeight: Int,
    val shotChangedListener: (Int) -> Unit,
    val pag: () -> Unit,
    val con: () -> Unit,
    val line: Int,
    val kind: Int
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        Viewer(
            this.shots,
            this.shotHeight,
            this.shotChangedListener,
            this.pag,
            this.con,
            composer,
            AnchoredGroupPath.updateChangedFlags(this.line or 1)
        )
    }
}
