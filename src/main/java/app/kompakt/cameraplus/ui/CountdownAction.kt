/*
 * Starts a record action behind a countdown, first making sure the microphone permission has been
 * asked for once. If RECORD_AUDIO is not granted and the micAsked preference is still false, it
 * stores true and launches the permission request, and this invocation ends there. Every later
 * invocation goes on whether or not audio was granted. It then builds a RecordAction from its own
 * state holders and hands it, with the job array, the coroutine scope and the countdown state, to
 * cameraAfterCountdown.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.Camera
import androidx.camera.video.Recorder
import androidx.camera.core.Preview
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class CountdownAction(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val start: Boolean,
    private val label: String,
    private val prefix: String,
    private val view: PreviewView,
    private val camera: MutableState<Boolean>,
    private val focusAt: MutableState<Recording?>,
    private val lockedByTap: MutableState<Boolean>,
    private val labelState: MutableState<String?>,
    private val request: Request?,
    private val recorder: Recorder,
    private val exposureHeld: MutableState<VideoCapture<Recorder>?>,
    private val manual: MutableState<Tilt>,
    private val lockedAtMillis: MutableLongState,
    private val focusLocked: MutableState<Steady?>,
    private val lockSpot: MutableState<Preview?>,
    private val paused: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val shotPending: MutableState<Boolean>,
    private val flashOn: MutableState<ImageBitmap?>,
    private val suffix: String,
    private val extension: String,
    private val countdown: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val focusRing: MutableState<Camera?>,
    private val zoomState: MutableState<Boolean>,
    private val tapHeld: MutableState<Pair<Long, Int>?>,
    private val exposureComp: MutableState<Offset?>,
    private val whiteBalance: MutableState<Offset?>,
    private val meteringState: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val busy: MutableState<Review?>,
    private val flashMode: MutableState<Boolean>,
    private val mode: Mode,
    private val live: LiveExposure,
    private val liveState: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
    private val jobs: Array<Job?>,
    private val scope: CoroutineScope,
    private val countdownActive: MutableState<Int>,
    private val countdownSeconds: MutableIntState,
    private val countdownResult: State<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The check runs on every invocation, so a permission granted later skips the prompt
        // branch without consulting the preference.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Ask for the microphone only once; afterwards record without it.
        if (!granted && !KameraPlusApp.prefs.p.getBoolean("micAsked", false)) {
            // The flag is written before the dialog opens, so a dismissed dialog or a lost result
            // still counts as asked; apply updates the in-memory preferences at once, even though
            // the disk write is asynchronous.
            KameraPlusApp.prefs.p.edit().putBoolean("micAsked", true).apply()
            launcher.launch(Manifest.permission.RECORD_AUDIO)
            // This tap starts no countdown and builds no RecordAction; the answer goes only to the
            // launcher's own result callback.
            return
        }
        // A new RecordAction is built on each invocation and carries the start flag, so the same
        // countdown path serves both starting and stopping a recording.
        val fire = RecordAction(
            start,
            label,
            prefix,
            view,
            camera,
            focusAt,
            lockedByTap,
            labelState,
            request,
            recorder,
            context,
            exposureHeld,
            manual,
            lockedAtMillis,
            focusLocked,
            lockSpot,
            paused,
            recording,
            shotPending,
            flashOn,
            suffix,
            extension,
            countdown,
            lockCount,
            focusRing,
            zoomState,
            tapHeld,
            exposureComp,
            whiteBalance,
            meteringState,
            stopped,
            busy,
            flashMode,
            mode,
            live,
            liveState,
            maxIso,
        )
        // Only the wrapped RecordAction goes on as the last argument; besides it, the helper gets
        // just the jobs, scope, countdown flags and seconds, labelState, focusRing and mode.
        cameraAfterCountdown(
            jobs,
            scope,
            countdownActive,
            labelState,
            mode,
            countdownSeconds,
            focusRing,
            countdownResult,
            fire,
        )
        return
    }
}
