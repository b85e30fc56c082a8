/*
 * Suspending wrapper that forwards countJob and countdown to cameraCancelCountdown, so a coroutine
 * effect can cancel the pending count.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Job

/**
 * Cancels the pending count.
 */
internal suspend fun cameraCancelCountdownEffect(
    countJob: Array<Job?>, countdown: MutableIntState
) {
    cameraCancelCountdown(countJob, countdown)
}
