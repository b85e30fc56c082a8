/*
 * Pauses exo when there is one, then sets value to true; a null exo still sets the flag.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

class GalleryScreenLambda59(
    val exo: VideoState?,
    val value: MutableState<Boolean>,
    val kind: Int
) : Function0<Unit> {
    override fun invoke() {
        this.exo?.pause()
        this.value.value = true
    }
}
