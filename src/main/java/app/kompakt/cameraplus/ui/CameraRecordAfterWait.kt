/*
 * Suspending step that starts a recording flagged as waiting. It returns at once unless recording
 * is allowed, the waiting flag is set and the mode is video. On a retry it first holds the calling
 * coroutine for one second. It then clears the waiting flag and status and hands every shared
 * state to cameraRecord.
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
import kotlinx.coroutines.delay

/**
 * Starts the recording that is waiting, in video mode only.
 */
internal suspend fun cameraRecordAfterWait(
    canRecord: Boolean, mode: Mode, recordWaiting: MutableState<Boolean>,
    retried: MutableState<Boolean>, status: MutableState<Any?>, sayFocusing: String,
    view: PreviewView, busy: MutableState<Any?>, recording: MutableState<Any?>,
    lockedByTap: MutableState<Any?>, request: Request, recorder: Recorder, context: Context,
    video: MutableState<Any?>, tilt: MutableState<Any?>, seconds: ParcelableSnapshotMutableLongState,
    steady: MutableState<Any?>, viewfinder: MutableState<Any?>, paused: MutableState<Any?>,
    pauseViewfinder: MutableState<Any?>, blind: MutableState<Any?>, picture: MutableState<Any?>,
    sayGettingReady: String, sayVideoNotSaved: String, sayVideoSaved: String,
    focusLocked: MutableState<Any?>, lockCount: IntArray, camera: MutableState<Any?>,
    exposureHeld: MutableState<Any?>, manual: MutableState<Any?>, lockSpot: MutableState<Any?>,
    focusAt: MutableState<Any?>, review: MutableState<Any?>, reviewOn: MutableState<Any?>,
    live: LiveExposure, videoLive: MutableState<Any?>,
    maxIso: ParcelableSnapshotMutableIntState
) {
    // All three conditions are needed. For example, with recordWaiting true but a mode other than
    // video, nothing changes and the flag stays set.
    if (canRecord && recordWaiting.value && mode == Mode.Video) {
        // On a retry, wait a second before recording starts.
        if (retried.value) delay(1000)
        // Both are cleared after any delay and before recording, so the flag no longer reads as
        // waiting and no earlier status text remains once cameraRecord runs.
        recordWaiting.value = false; status.value = null
        // retried and recordWaiting are passed along, so the recording step works on the same
        // flags this function just read.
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
