/*
 * Gates the recording on the mic answer. With a positive answer, it passes the count-related
 * states to cameraAfterCountdown along with a block that calls cameraRecord, forwarding every
 * remaining state unchanged. A zero or negative answer returns at once and leaves every state
 * untouched. The function only forwards values: all reading and writing of the shared states
 * happens in the two callees, so both must receive the same state objects the rest of the screen
 * observes.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.Preview
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Once the mic has answered, runs the count and then starts the recording.
 */
internal suspend fun cameraAfterMicAnswer(
    micAnswered: MutableIntState, canRecord: Boolean, sayGettingReady: String,
    sayFocusing: String, view: PreviewView, busy: MutableState<Boolean>, recording: MutableState<Recording?>,
    lockedByTap: MutableState<Boolean>, status: MutableState<String?>, request: Request?,
    recorder: Recorder, context: Context, video: MutableState<VideoCapture<Recorder>?>, tilt: MutableState<Tilt>,
    seconds: MutableLongState, steady: MutableState<Steady?>,
    viewfinder: MutableState<Preview?>, paused: MutableState<Boolean>, pauseViewfinder: MutableState<Boolean>,
    blind: MutableState<Boolean>, picture: MutableState<ImageBitmap?>, sayVideoNotSaved: String,
    sayVideoSaved: String, focusLocked: MutableState<Boolean>, lockCount: IntArray,
    camera: MutableState<Camera?>, exposureHeld: MutableState<Boolean>, manual: MutableState<Pair<Long, Int>?>,
    lockSpot: MutableState<Offset?>, focusAt: MutableState<Offset?>, retried: MutableState<Boolean>,
    recordWaiting: MutableState<Boolean>, review: MutableState<Review?>, reviewOn: MutableState<Boolean>,
    mode: Mode, live: LiveExposure, videoLive: MutableState<LiveExposure?>,
    maxIso: MutableIntState, countJob: Array<Job?>,
    countScope: CoroutineScope, timer: MutableState<Int>,
    countdown: MutableIntState, torch: State<Boolean>
) {
    // Nothing happens until the mic answer is non-zero.
    if (micAnswered.intValue > 0) cameraAfterCountdown(
        countJob, countScope, timer, status, mode, countdown, camera, torch
    ) {
        // This block is the only path to cameraRecord here, so recording starts only if and when
        // cameraAfterCountdown runs it. countJob, countScope, timer, countdown and torch go to the
        // count step, the rest go to the recording step, and status, mode and camera are shared by
        // both.
        cameraRecord(
            canRecord, sayFocusing, view, busy, recording, lockedByTap, status, request,
            recorder, context, video, tilt, seconds, steady,
            viewfinder, paused, pauseViewfinder, blind, picture,
            sayGettingReady, sayVideoNotSaved, sayVideoSaved, focusLocked, lockCount,
            camera, exposureHeld, manual, lockSpot, focusAt, retried, recordWaiting,
            review, reviewOn, mode, live, videoLive, maxIso
        )
    }
}
