/*
 * Hides the captured picture after 1.2 seconds, unless the live view is paused, in which case the
 * picture stays.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.delay

internal suspend fun cameraClearPictureAfterDelay(
    paused: MutableState<Boolean>,
    picture: MutableState<ImageBitmap?>,
) {
    if (!paused.value && picture.value != null) {
        delay(1200)
        picture.value = null
    }
}
