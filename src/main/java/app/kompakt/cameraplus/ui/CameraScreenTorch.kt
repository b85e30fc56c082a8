/*
 * Switches the camera torch to match the torch setting and the capture mode; with no camera open,
 * nothing happens.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.Camera
import androidx.compose.runtime.State
import app.kompakt.cameraplus.Mode

internal suspend fun updateTorch(mode: Mode, camera: State<Camera?>, torch: State<Boolean>) {
    // The torch only burns while it is switched on and the camera is in video mode.
    camera.value?.cameraControl?.enableTorch(torch.value && mode == Mode.Video)
}
