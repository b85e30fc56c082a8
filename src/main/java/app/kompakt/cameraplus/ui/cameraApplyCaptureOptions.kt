/*
 * Rebuilds the whole set of Camera2 capture options through cameraOptions from the mode, focus
 * lock, exposure hold and manual pair, then sets them on the bound camera.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Mode

/** Apply the manual control levels and locks to the live camera. */
internal fun cameraApplyCaptureOptions(
    mode: Mode,
    camera: MutableState<Camera?>,
    focusLocked: MutableState<Boolean>,
    exposureHeld: MutableState<Boolean>,
    manual: MutableState<Pair<Long, Int>?>,
) {
    // With no camera bound, nothing is applied.
    val cam = camera.value ?: return
    Camera2CameraControl.from(cam.cameraControl).setCaptureRequestOptions(cameraOptions(mode, focusLocked.value, exposureHeld.value, manual.value))
}
