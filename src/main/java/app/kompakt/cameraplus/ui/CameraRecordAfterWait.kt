/*
 * Suspending step that starts a recording flagged as waiting. It returns at once unless recording
 * is allowed, the waiting flag is set and the mode is video. On a retry it first holds the calling
 * coroutine for one second. It then clears the waiting flag and status and hands every shared
 * state to cameraRecord.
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt
import kotlinx.coroutines.delay

/**
 * Starts the recording that is waiting, in video mode only.
 */
internal suspend fun cameraRecordAfterWait(
    canRecord: Boolean, mode: Mode, recordWaiting: MutableState<Boolean>,
    retried: MutableState<Boolean>, status: MutableState<String?>, sayFocusing: String,
    view: PreviewView, busy: MutableState<Boolean>, recording: MutableState<Recording?>,
    lockedByTap: MutableState<Boolean>, request: Request?, recorder: Recorder, context: Context,
    video: MutableState<VideoCapture<Recorder>?>, tilt: MutableState<Tilt>, seconds: MutableLongState,
    steady: MutableState<Steady?>, viewfinder: MutableState<Preview?>, paused: MutableState<Boolean>,
    pauseViewfinder: MutableState<Boolean>, blind: MutableState<Boolean>, picture: MutableState<ImageBitmap?>,
    sayGettingReady: String, sayVideoNotSaved: String, sayVideoSaved: String,
    focusLocked: MutableState<Boolean>, lockCount: IntArray, camera: MutableState<Camera?>,
    exposureHeld: MutableState<Boolean>, manual: MutableState<Pair<Long, Int>?>, lockSpot: MutableState<Offset?>,
    focusAt: MutableState<Offset?>, review: MutableState<Review?>, reviewOn: MutableState<Boolean>,
    live: LiveExposure, videoLive: MutableState<LiveExposure?>,
    maxIso: MutableIntState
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
