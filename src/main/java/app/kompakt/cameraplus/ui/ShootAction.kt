/*
 * Acts as the shutter callback. When the camera is ready, it passes the still-capture facts, the
 * state holders, the ImageCapture use case and the output name to cameraShoot. Otherwise it only
 * sets shotWaiting to true. Readiness is checked each time the callback runs, so one instance
 * built early can both defer and later shoot.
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

class ShootAction(
    private val ready: MutableState<Boolean>,
    private val facts: StillFacts,
    private val context: Context,
    private val mode: Mode,
    private val busy: MutableState<Boolean>,
    private val exposureHeld: MutableState<Boolean>,
    private val picture: MutableState<ImageBitmap?>,
    private val lockSpot: MutableState<Offset?>,
    private val focusLocked: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val view: PreviewView,
    private val camera: MutableState<Camera?>,
    private val manual: MutableState<Pair<Long, Int>?>,
    private val live: LiveExposure,
    private val paused: MutableState<Boolean>,
    private val videoLive: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
    private val capture: ImageCapture,
    private val request: Request?,
    private val sayPhotoSaved: String,
    private val review: MutableState<Review?>,
    private val reviewOn: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val sayPhotoNotSaved: String,
    private val sayPhotoNotTaken: String,
    private val shotWaiting: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // ready is read when invoked, not when constructed, so the same callback behaves
        // differently before and after the camera reports ready.
        if (ready.value) {
            // ready itself is passed along, after busy, and shotWaiting is not, so
            // cameraShoot never sees the deferral flag and cannot clear it.
            cameraShoot(
                facts,
                context,
                mode,
                busy,
                ready,
                exposureHeld,
                picture,
                lockSpot,
                focusLocked,
                lockCount,
                view,
                camera,
                manual,
                live,
                paused,
                videoLive,
                maxIso,
                capture,
                request,
                sayPhotoSaved,
                review,
                reviewOn,
                status,
                sayPhotoNotSaved,
                sayPhotoNotTaken,
            )
        } else {
            // Setting a flag that is already true changes nothing, so several taps before the
            // camera is ready leave a single pending request.
            shotWaiting.value = true
        }
    }
}
