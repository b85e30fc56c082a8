/*
 * Listens to video recording events. Status events update a whole-second duration counter. The
 * finalize event undoes per-recording setup, closes the file descriptor and decides what the user
 * sees. Preview surface, pending unlock and stabiliser state are restored before the outcome is
 * judged, so they reset whether the recording worked or not. The outcome comes from the event's
 * error code and leads to a failure status, a one-time recorded status or a review.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.Preview
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.MutableLongState
import androidx.core.util.Consumer
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.SteadyLambda1
import java.util.concurrent.TimeUnit

// Tracks the recording's duration and cleans up and reports once the recording is finalized.
class CameraScreenLambda39(
    val view: PreviewView,
    val video: Request.Video?,
    val descriptor: ParcelFileDescriptor?,
    val recordedStatus: String,
    val failedStatus: String,
    val request: Request?,
    val reviewTime: Long,
    val otherStatus: String,
    val durationSeconds: MutableLongState,
    val pendingPicture: MutableState<ImageBitmap?>,
    val steadyState: MutableState<Steady?>,
    val previewSwitched: MutableState<Boolean>,
    val previewState: MutableState<Preview?>,
    val isLocked: MutableState<Boolean>,
    val unlockPending: MutableState<Boolean>,
    val lockIndices: IntArray,
    val exposureLock: MutableState<Camera?>,
    val focusLock: MutableState<Boolean>,
    val wbLock: MutableState<Pair<Long, Int>?>,
    val lockSnapshot: MutableState<Offset?>,
    val lockMode: MutableState<Offset?>,
    val recordFailed: MutableState<Boolean>,
    val status: MutableState<String?>,
    val statusVisible: MutableState<Boolean>,
    val review: MutableState<Review?>,
    val autoReview: MutableState<Boolean>,
) : Consumer<VideoRecordEvent> {
    override fun accept(event: VideoRecordEvent) {
        if (event is VideoRecordEvent.Status) {
            // Only write when the whole second changes.
            val second = TimeUnit.NANOSECONDS.toSeconds(
                event.recordingStats.recordedDurationNanos,
            )
            // For example, 1,900,000,000 ns truncates to 1 s, so the state changes at most once
            // per whole second.
            if (second != durationSeconds.longValue) durationSeconds.longValue = second
        } else if (event is VideoRecordEvent.Finalize) {
            pendingPicture.value = null
            steadyState.value?.onPicture = null
            // The picture hook is cleared first, and then work is posted through the steady
            // object's gl.
            steadyState.value?.let { it.gl.post(SteadyLambda1(it, 2)) }
            if (previewSwitched.value) {
                // When the preview was switched away, it is pointed back at the view's own surface
                // provider.
                previewState.value?.setSurfaceProvider(view.surfaceProvider)
                previewSwitched.value = false
            }
            if (!isLocked.value && unlockPending.value) cameraUnlock(
                lockIndices, exposureLock, unlockPending,
                focusLock, wbLock, isLocked,
                lockSnapshot, lockMode,
            )
            // Closing errors are ignored so the rest of the cleanup still runs.
            runCatching { descriptor?.close() }
            val ok =
                event.error == 0 || event.error == 9 || event.error == 2
            // A success clears recordFailed, so the next qualifying failure is again reported with
            // the recorded status.
            if (ok) recordFailed.value = false
            if (!ok) Log.w(
                "CompactCamera",
                "Recording failed: error ${event.error} after ${event.recordingStats.recordedDurationNanos / 1_000_000} ms",
                event.cause,
            )
            val playable = event.error == 8 ||
                    event.error == 4 ||
                    (event.error == 6 &&
                    event.recordingStats.recordedDurationNanos == 0L)
            // An empty output URI counts as missing, and the video request's output is used
            // instead; uri can still end up null.
            val uri = (event.outputResults.outputUri as Uri?)?.takeIf { it != Uri.EMPTY }
                ?: video?.output
            // The first such failure without a file descriptor is only reported once and marked.
            if (!ok && playable && !recordFailed.value && descriptor == null) {
                recordFailed.value = true
                status.value = recordedStatus
                statusVisible.value = true
            } else if (!ok) status.value = failedStatus
            else if (request != null) review.value = Review(null, reviewTime, true, uri)
            else {
                if (autoReview.value) review.value = Review(null, reviewTime, true, uri)
                status.value = otherStatus
            }
        }
    }
}
