/*
 * Pauses video when there is one, then sets flag to true; a null video still sets the flag.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

class GalleryScreenLambda59(
    val video: VideoState?,
    val flag: MutableState<Boolean>,
    val kind: Int
) : Function0<Unit> {
    override fun invoke() {
        this.video?.pause()
        this.flag.value = true
    }
}
