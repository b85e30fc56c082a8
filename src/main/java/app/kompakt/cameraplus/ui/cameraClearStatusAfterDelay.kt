/*
 * Clears the status message after two seconds, but only when nothing is recording, under review or
 * waiting to record.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.video.Recording
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Auto-dismiss the status text after two seconds. */
internal suspend fun cameraClearStatusAfterDelay(
    status: MutableState<String?>,
    recording: MutableState<Recording?>,
    review: MutableState<Review?>,
    recordWaiting: MutableState<Boolean>,
) {
    val pending = status.value
    // The condition is read once before waiting, so a change during the delay does not stop the
    // clear.
    val active = recording.value != null || review.value != null || recordWaiting.value
    if (pending != null && !active) {
        delay(2000L)
        status.value = null
    }
}
