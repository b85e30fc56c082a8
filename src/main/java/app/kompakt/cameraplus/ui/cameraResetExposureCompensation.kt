/*
 * Returns exposure compensation to zero steps on the bound camera, if there is one.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

internal fun cameraResetExposureCompensation(camera: MutableState<Camera?>) {
    camera.value?.cameraControl?.setExposureCompensationIndex(0)
}
