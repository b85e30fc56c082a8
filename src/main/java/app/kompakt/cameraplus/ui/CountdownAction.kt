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
    private val canRecord: Boolean,
    private val sayGettingReady: String,
    private val sayFocusing: String,
    private val view: PreviewView,
    private val busy: MutableState<Boolean>,
    private val recording: MutableState<Recording?>,
    private val lockedByTap: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val request: Request?,
    private val recorder: Recorder,
    private val video: MutableState<VideoCapture<Recorder>?>,
    private val tilt: MutableState<Tilt>,
    private val seconds: MutableLongState,
    private val steady: MutableState<Steady?>,
    private val viewfinder: MutableState<Preview?>,
    private val paused: MutableState<Boolean>,
    private val pauseViewfinder: MutableState<Boolean>,
    private val blind: MutableState<Boolean>,
    private val picture: MutableState<ImageBitmap?>,
    private val sayVideoNotSaved: String,
    private val sayVideoSaved: String,
    private val focusLocked: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val camera: MutableState<Camera?>,
    private val exposureHeld: MutableState<Boolean>,
    private val manual: MutableState<Pair<Long, Int>?>,
    private val lockSpot: MutableState<Offset?>,
    private val focusAt: MutableState<Offset?>,
    private val retried: MutableState<Boolean>,
    private val recordWaiting: MutableState<Boolean>,
    private val review: MutableState<Review?>,
    private val reviewOn: MutableState<Boolean>,
    private val mode: Mode,
    private val live: LiveExposure,
    private val videoLive: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
    private val jobs: Array<Job?>,
    private val scope: CoroutineScope,
    private val timer: MutableState<Int>,
    private val countdown: MutableIntState,
    private val torch: State<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The check runs on every invocation, so a permission granted later skips the prompt
        // branch without consulting the preference.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Ask for the microphone only once; afterwards record without it.
        if (!granted && !KameraPlusApp.prefs.preferences.getBoolean("micAsked", false)) {
            // The flag is written before the dialog opens, so a dismissed dialog or a lost result
            // still counts as asked; apply updates the in-memory preferences at once, even though
            // the disk write is asynchronous.
            KameraPlusApp.prefs.preferences.edit().putBoolean("micAsked", true).apply()
            launcher.launch(Manifest.permission.RECORD_AUDIO)
            // This tap starts no countdown and builds no RecordAction; the answer goes only to the
            // launcher's own result callback.
            return
        }
        // A new RecordAction is built on each invocation and carries the canRecord flag, so the
        // same countdown path serves both starting a recording and a press that must wait.
        val fire = RecordAction(
            canRecord,
            sayGettingReady,
            sayFocusing,
            view,
            busy,
            recording,
            lockedByTap,
            status,
            request,
            recorder,
            context,
            video,
            tilt,
            seconds,
            steady,
            viewfinder,
            paused,
            pauseViewfinder,
            blind,
            picture,
            sayVideoNotSaved,
            sayVideoSaved,
            focusLocked,
            lockCount,
            camera,
            exposureHeld,
            manual,
            lockSpot,
            focusAt,
            retried,
            recordWaiting,
            review,
            reviewOn,
            mode,
            live,
            videoLive,
            maxIso,
        )
        // Only the wrapped RecordAction goes on as the last argument; besides it, the helper gets
        // just the jobs, scope, timer, countdown, torch, status, camera and mode.
        cameraAfterCountdown(
            jobs,
            scope,
            timer,
            status,
            mode,
            countdown,
            camera,
            torch,
            fire,
        )
    }
}
