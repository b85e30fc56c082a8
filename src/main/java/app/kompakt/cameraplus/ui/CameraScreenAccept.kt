/*
 * Finishes the review of a capture by passing a result to returnResult. Videos go back unchanged,
 * while photos are copied to the caller's output or kept locally with a thumbnail. Any failure,
 * including a missing photo file, clears busy and shows badDestination instead.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.graphics.scale
import app.kompakt.cameraplus.CaptureActivity
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Shots
import app.kompakt.cameraplus.Thumbs
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.acceptReview(
    taken: Review,
    returnResult: (CaptureActivity.Result) -> Unit,
    reentry: Request?,
    badDestination: String,
    busy: MutableState<Boolean>,
    warning: MutableState<String?>,
) {
    try {
        if (taken.video) {
            // A video is handed back as it was recorded.
            returnResult(CaptureActivity.Result(taken.uri, null))
            return
        }
        val destination = reentry?.output
        val shot = taken.file!!
        // The copy runs before the delete, so a failed copy throws before the local file is
        // removed.
        if (destination != null) {
            // The caller named an output: copy the photo there and drop
            // the local file.
            Shots.copyTo(destination, shot)
            shot.delete()
            returnResult(CaptureActivity.Result(destination, null))
        } else {
            val photo = Thumbs.photo(Uri.fromFile(shot), 320)
            // The thumbnail is scaled to 320 pixels wide with its aspect kept: 640x480 becomes 320
            // by 320*480/640 = 240. A null decode gives no thumbnail.
            val thumbnail = photo?.scale(320, 320 * photo.height / photo.width)
            // Keep the photo with its taking time and hand back its uri
            // together with a small thumbnail.
            val uri = Shots.keepPhoto(shot, taken.taken)
            returnResult(CaptureActivity.Result(uri, thumbnail))
        }
    } catch (_: Throwable) {
        // The photo could not be handed over; say so and stay on the review.
        busy.value = false
        warning.value = badDestination
    }
}
