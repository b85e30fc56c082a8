/*
 * Copies the app's three-state flash setting onto the ImageCapture use case, which applies it to
 * later captures.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.State
import app.kompakt.cameraplus.Flash

/** Follow the app's flash setting into CameraX. */
internal suspend fun applyFlash(capture: ImageCapture, flash: State<Flash>) {
    // The when has no else, so a new Flash value will not compile until it is mapped here.
    capture.flashMode = when (flash.value) {
        Flash.Off -> ImageCapture.FLASH_MODE_OFF
        Flash.Auto -> ImageCapture.FLASH_MODE_AUTO
        Flash.Light -> ImageCapture.FLASH_MODE_ON
    }
}
