/*
 * Starts a backward page move in a coroutine when invoked, like the forward action but without
 * page height or extra space. pagedColumnBack builds the step from the scroll state, history,
 * tops, breaks and landed. The launched job goes into the pageJob slot that the forward action
 * also uses.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PageBackAction(
    val scroll: ScrollState,
    val history: ArrayDeque<Int>,
    val tops: HashMap<Any, Int>,
    val breaks: PageBreaks,
    val landed: MutableIntState,
    val pageJob: Array<Job?>,
    val scope: CoroutineScope,
    val kind: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> {
                val back = pagedColumnBack(scroll, history, tops, breaks, landed)
                val job = pageJob[0]
                // An active job in slot 0, whether forward or back, blocks this launch, while a
                // finished or cancelled one is replaced.
                if (job == null || !job.isActive) {
                    pageJob[0] = scope.launch { back() }
                }
            }
            1 -> {
                val back = pagedColumnBack(scroll, history, tops, breaks, landed)
                val job = pageJob[0]
                if (job == null || !job.isActive) {
                    pageJob[0] = scope.launch { back() }
                }
            }
            else -> {
                val back = pagedColumnBack(scroll, history, tops, breaks, landed)
                val job = pageJob[0]
                if (job == null || !job.isActive) {
                    pageJob[0] = scope.launch { back() }
                }
            }
        }
    }
}
