/*
 * Listens to video recording events. Status events update a whole-second duration counter. The
 * finalize event undoes per-recording setup, closes the file descriptor and decides what the user
 * sees. Preview surface, pending unlock and stabiliser state are restored before the outcome is
 * judged, so they reset whether the recording worked or not. The outcome comes from the event's
 * error code and leads to a failure status, a one-time sayGettingReady status (raising
 * recordWaiting) or a review.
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
class RecordingEvents(
    val view: PreviewView,
    val video: Request.Video?,
    val descriptor: ParcelFileDescriptor?,
    val sayGettingReady: String,
    val sayVideoNotSaved: String,
    val request: Request?,
    val taken: Long,
    val sayVideoSaved: String,
    val seconds: MutableLongState,
    val picture: MutableState<ImageBitmap?>,
    val steady: MutableState<Steady?>,
    val paused: MutableState<Boolean>,
    val viewfinder: MutableState<Preview?>,
    val lockedByTap: MutableState<Boolean>,
    val focusLocked: MutableState<Boolean>,
    val lockCount: IntArray,
    val camera: MutableState<Camera?>,
    val exposureHeld: MutableState<Boolean>,
    val manual: MutableState<Pair<Long, Int>?>,
    val focusAt: MutableState<Offset?>,
    val lockSpot: MutableState<Offset?>,
    val retried: MutableState<Boolean>,
    val status: MutableState<String?>,
    val recordWaiting: MutableState<Boolean>,
    val review: MutableState<Review?>,
    val reviewOn: MutableState<Boolean>,
) : Consumer<VideoRecordEvent> {
    override fun accept(event: VideoRecordEvent) {
        if (event is VideoRecordEvent.Status) {
            // Only write when the whole second changes.
            val second = TimeUnit.NANOSECONDS.toSeconds(
                event.recordingStats.recordedDurationNanos,
            )
            // For example, 1,900,000,000 ns truncates to 1 s, so the state changes at most once
            // per whole second.
            if (second != seconds.longValue) seconds.longValue = second
        } else if (event is VideoRecordEvent.Finalize) {
            picture.value = null
            steady.value?.onPicture = null
            // The picture hook is cleared first, and then work is posted through the steady
            // object's gl.
            steady.value?.let { it.gl.post(SteadyLambda1(it, 2)) }
            if (paused.value) {
                // When the preview was switched away, it is pointed back at the view's own surface
                // provider.
                viewfinder.value?.setSurfaceProvider(view.surfaceProvider)
                paused.value = false
            }
            if (!lockedByTap.value && focusLocked.value) cameraUnlock(
                lockCount, camera, focusLocked,
                exposureHeld, manual, lockedByTap,
                focusAt, lockSpot,
            )
            // Closing errors are ignored so the rest of the cleanup still runs.
            runCatching { descriptor?.close() }
            val ok =
                event.error == VideoRecordEvent.Finalize.ERROR_NONE ||
                    event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ||
                    event.error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
            // A success clears retried, so the next qualifying failure is again reported with
            // sayGettingReady.
            if (ok) retried.value = false
            if (!ok) Log.w(
                "CompactCamera",
                "Recording failed: error ${event.error} after ${event.recordingStats.recordedDurationNanos / 1_000_000} ms",
                event.cause,
            )
            val retryable = event.error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA ||
                    event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE ||
                    (event.error == VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED &&
                    event.recordingStats.recordedDurationNanos == 0L)
            // An empty output URI counts as missing, and the video request's output is used
            // instead; uri can still end up null.
            val uri = event.outputResults.outputUri.takeIf { it != Uri.EMPTY }
                ?: video?.output
            // The first such failure without a file descriptor is only reported once and marked.
            if (!ok && retryable && !retried.value && descriptor == null) {
                retried.value = true
                status.value = sayGettingReady
                recordWaiting.value = true
            } else if (!ok) status.value = sayVideoNotSaved
            else if (request != null) review.value = Review(null, taken, true, uri)
            else {
                if (reviewOn.value) review.value = Review(null, taken, true, uri)
                status.value = sayVideoSaved
            }
        }
    }
}
