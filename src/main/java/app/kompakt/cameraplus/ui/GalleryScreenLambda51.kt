/*
 * Re-runs SideBar with its captured arguments when Compose restarts the group.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable

class GalleryScreenLambda51(
    val end: Int,
    val parent: Int,
    val index: () -> Unit,
    val page: () -> Unit,
    val launcher: Int
) {
    @Composable
    operator fun invoke() {
        SideBar(this.end, this.parent, this.index, this.page)
    }
}
