/*
 * Wraps cancellation as a no-argument function that hands the shared job array and countdown state
 * to cancelCountdown.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Job

private class CancelCountdownAction(
    private val jobs: Array<Job?>,
    private val countdown: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        cancelCountdown(jobs, countdown)
    }
}
