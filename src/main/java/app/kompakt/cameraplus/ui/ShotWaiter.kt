/*
 * Fires a photo that was requested before the camera was ready, once it is. Both ready and
 * shotWaiting must be set. The waiting flag is cleared before anything else, so a held request is
 * acted on at most once. The capture itself is delegated to cameraShoot, with all the state passed
 * through.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request

/** Once ready, take a shot that was held back while waiting. */
internal suspend fun waitAndShoot(
    mode: Mode,
    ready: MutableState<Boolean>,
    shotWaiting: MutableState<Boolean>,
    facts: StillFacts,
    context: Context,
    busy: MutableState<Boolean>,
    exposureHeld: MutableState<Boolean>,
    flash: MutableState<ImageBitmap?>,
    lockSpot: MutableState<Offset?>,
    focusLocked: MutableState<Boolean>,
    lockCount: IntArray,
    view: PreviewView,
    camera: MutableState<Camera?>,
    manual: MutableState<Pair<Long, Int>?>,
    live: LiveExposure,
    paused: MutableState<Boolean>,
    videoLive: MutableState<LiveExposure?>,
    maxIso: MutableIntState,
    capture: ImageCapture,
    request: Request?,
    sayPhotoSaved: String,
    review: MutableState<Review?>,
    reviewOn: MutableState<Boolean>,
    status: MutableState<String?>,
    sayPhotoNotSaved: String,
    sayPhotoNotTaken: String,
) {
    if (!ready.value || !shotWaiting.value) return
    // The flag is cleared even outside photo mode, so a press held across a switch to video is
    // dropped rather than fired later.
    shotWaiting.value = false
    if (mode == Mode.Photo)
        cameraShoot(facts, context, mode, busy, ready, exposureHeld, flash,
            lockSpot, focusLocked, lockCount, view, camera, manual, live, paused,
            videoLive, maxIso, capture, request, sayPhotoSaved, review,
            reviewOn, status, sayPhotoNotSaved, sayPhotoNotTaken)
}
