/*
 * Loads a thumbnail of shot at size side into produce-state. It clears the value first so that a
 * stale image is not shown during loading.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs

class PictureLoader(val shot: Shot, val side: Int) {
    suspend fun ProduceStateScope<ImageBitmap?>.load() {
        value = null

        value = Thumbs.of(shot, side)?.asImageBitmap()
    }
}
