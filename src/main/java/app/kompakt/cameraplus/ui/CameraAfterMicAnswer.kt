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
import androidx.camera.video.Recorder
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Once the mic has answered, runs the count and then starts the recording.
 */
internal suspend fun cameraAfterMicAnswer(
    micAnswered: ParcelableSnapshotMutableIntState, canRecord: Boolean, sayGettingReady: String,
    sayFocusing: String, view: PreviewView, busy: MutableState<Any?>, recording: MutableState<Any?>,
    lockedByTap: MutableState<Any?>, status: MutableState<Any?>, request: Request,
    recorder: Recorder, context: Context, video: MutableState<Any?>, tilt: MutableState<Any?>,
    seconds: ParcelableSnapshotMutableLongState, steady: MutableState<Any?>,
    viewfinder: MutableState<Any?>, paused: MutableState<Any?>, pauseViewfinder: MutableState<Any?>,
    blind: MutableState<Any?>, picture: MutableState<Any?>, sayVideoNotSaved: String,
    sayVideoSaved: String, focusLocked: MutableState<Any?>, lockCount: IntArray,
    camera: MutableState<Any?>, exposureHeld: MutableState<Any?>, manual: MutableState<Any?>,
    lockSpot: MutableState<Any?>, focusAt: MutableState<Any?>, retried: MutableState<Boolean>,
    recordWaiting: MutableState<Boolean>, review: MutableState<Any?>, reviewOn: MutableState<Any?>,
    mode: Mode, live: LiveExposure, videoLive: MutableState<Any?>,
    maxIso: ParcelableSnapshotMutableIntState, countJob: Array<Job?>,
    countScope: CoroutineScope, timer: MutableState<Any?>,
    countdown: ParcelableSnapshotMutableIntState, torch: MutableState<Any?>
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
