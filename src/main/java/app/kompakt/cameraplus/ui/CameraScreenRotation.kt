/*
 * Pushes the current device tilt into the photo and video use cases as their target rotation, so
 * saved output is oriented the way the phone was held.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.State
import app.kompakt.cameraplus.Tilt
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.rotateCapture(
    capture: ImageCapture,
    tilt: State<Tilt>,
    record: State<Recording?>,
    video: State<VideoCapture<Recorder>?>,
) {
    // Photos follow the way the phone is held; CameraX turns a custom
    // crop aspect ratio along with the target rotation.
    capture.targetRotation = tilt.value.surfaceRotation
    // A running recording keeps its rotation; only the next one follows.
    if (record.value == null) {
        // With no video use case bound yet, the safe call makes this a no-op.
        video.value?.targetRotation = tilt.value.surfaceRotation
    }
}
