/*
 * Wraps cancellation as a no-argument function that hands the shared job array and countdown state
 * to cameraCancelCountdown.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Job

internal class CancelCountdownAction(
    private val jobs: Array<Job?>,
    private val countdown: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        cameraCancelCountdown(jobs, countdown)
    }
}
