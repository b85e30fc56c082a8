/*
 * Re-runs SideBar with its captured arguments when Compose restarts the group. The incoming
 * changed value is ignored; the stored launcher int, with its lowest bit set, goes through
 * updateChangedFlags.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class GalleryScreenLambda51(
    val end: Int,
    val parent: Int,
    val index: () -> Unit,
    val page: () -> Unit,
    val launcher: Int
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val flags: Int = AnchoredGroupPath.updateChangedFlags(this.launcher or 1)
        SideBar(this.end, this.parent, this.index, this.page, composer, flags)
    }
}
