/*
 * Starts a forward page move in a coroutine when invoked, unless a move is still running. All
 * captured state is passed to pagedColumnForward, whose result is the step that runs. Slot 0 of
 * pageJob is shared with the back action and with pagedColumnJump, so only one move is tracked at
 * a time.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PageForwardAction(
    val scroll: ScrollState,
    val pageHeight: Int,
    val history: ArrayDeque<Int>,
    val tops: HashMap<Any, Int>,
    val breaks: PageBreaks,
    val extra: MutableIntState,
    val landed: MutableIntState,
    val pageJob: Array<Job?>,
    val scope: CoroutineScope,
    val kind: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> {
                val forward = pagedColumnForward(scroll, pageHeight, history, tops, breaks, extra, landed)
                val job = pageJob[0]
                // A move is launched only when no job is stored or the stored one is no longer
                // active, so a tap during a move is dropped rather than queued.
                if (job == null || !job.isActive) {
                    pageJob[0] = scope.launch { forward() }
                }
            }
            1 -> {
                val forward = pagedColumnForward(scroll, pageHeight, history, tops, breaks, extra, landed)
                val job = pageJob[0]
                if (job == null || !job.isActive) {
                    pageJob[0] = scope.launch { forward() }
                }
            }
            else -> {
                val forward = pagedColumnForward(scroll, pageHeight, history, tops, breaks, extra, landed)
                val job = pageJob[0]
                if (job == null || !job.isActive) {
                    pageJob[0] = scope.launch { forward() }
                }
            }
        }
    }
}
