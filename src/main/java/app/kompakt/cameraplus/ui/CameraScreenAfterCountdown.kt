/*
 * Runs a countdown before a capture action. It writes the remaining seconds into shared Compose
 * state, flashes the torch each second and puts the torch back to the user's setting afterwards.
 */
package app.kompakt.cameraplus.ui

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.kompakt.cameraplus.Mode

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Counts down with a short torch flash at the start of every second, then runs the action.
internal suspend fun afterCountdown(
    wait: Int,
    mode: Mode,
    countJob: Array<Job?>,
    then: () -> Unit,
    countdown: MutableIntState,
    camera: MutableState<Camera?>,
    torch: State<Boolean>
) {
    try {
        for (i in wait downTo 1) {
            countdown.intValue = i
            camera.value?.let { it.cameraControl.enableTorch(true) }
            delay(150L)
            // After the 150 ms flash the torch goes back to the user's choice, which stays lit
            // only in video mode. Each second takes 150 + 850 ms, so a wait of 3 takes about three
            // seconds.
            camera.value?.let { it.cameraControl.enableTorch(torch.value && (mode == Mode.Video)) }
            delay(850L)
        }
    } finally {
        // Runs even when the coroutine is cancelled during a delay, so the countdown display and
        // the torch are always reset.
        countdown.intValue = 0
        camera.value?.let { it.cameraControl.enableTorch(torch.value && (mode == Mode.Video)) }
    }
    // Reached only when the loop finishes normally, because cancellation propagates out of the
    // finally block and skips then().
    countJob[0] = null
    then()
}
