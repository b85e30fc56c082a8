/*
 * Acts as the shutter callback. When the camera is ready, it passes the still-capture facts, the
 * state holders, the ImageCapture use case and the output name to cameraShoot. Otherwise it only
 * sets shotRequested to true. Readiness is checked each time the callback runs, so one instance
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
    private val flashState: MutableState<Boolean>,
    private val shooting: MutableState<Boolean>,
    private val shotResult: MutableState<ImageBitmap?>,
    private val shotCount: MutableState<Offset?>,
    private val lastShot: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val view: PreviewView,
    private val focusVisible: MutableState<Camera?>,
    private val exposureLocked: MutableState<Pair<Long, Int>?>,
    private val live: LiveExposure,
    private val lockSpot: MutableState<Boolean>,
    private val torch: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
    private val imageCapture: ImageCapture,
    private val request: Request?,
    private val fileName: String,
    private val recordingState: MutableState<Review?>,
    private val pending: MutableState<Boolean>,
    private val countdown: MutableState<String?>,
    private val label: String,
    private val prefix: String,
    private val shotRequested: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // ready is read when invoked, not when constructed, so the same callback behaves
        // differently before and after the camera reports ready.
        if (ready.value) {
            // ready itself is passed along, after flashState, and shotRequested is not, so
            // cameraShoot never sees the deferral flag and cannot clear it.
            cameraShoot(
                facts,
                context,
                mode,
                flashState,
                ready,
                shooting,
                shotResult,
                shotCount,
                lastShot,
                lockCount,
                view,
                focusVisible,
                exposureLocked,
                live,
                lockSpot,
                torch,
                maxIso,
                imageCapture,
                request,
                fileName,
                recordingState,
                pending,
                countdown,
                label,
                prefix,
            )
        } else {
            // Setting a flag that is already true changes nothing, so several taps before the
            // camera is ready leave a single pending request.
            shotRequested.value = true
        }
        return
    }
}
