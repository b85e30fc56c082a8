/*
 * Scrolls the paged column straight to the top offset recorded for a key, cancelling any running
 * page move and clearing the back history.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun pagedColumnJump(
    jumpTo: Any?,
    tops: HashMap<Any, Int>,
    pageJob: Array<Job?>,
    scroll: ScrollState,
    history: ArrayDeque<Int>,
    placed: MutableIntState,
    extra: MutableIntState,
    landed: MutableIntState,
) {
    if (jumpTo == null) {
        return
    }
    // Waits up to 2 s for the key's top to appear in tops, and abandons the jump on timeout.
    val to = withTimeoutOrNull(2000L) {
        snapshotFlow {
            // placed is read so the flow re-runs when it changes
            placed.intValue
            tops[jumpTo]
        }.first { it != null }
    } ?: return
    val maxValue = scroll.maxValue
    pageJob[0]?.cancel()
    // A target beyond the range grows extra by the shortfall: target 1500 with maxValue 1200 adds
    // 300. The code then waits up to 1 s for maxValue to come within 2 px.
    if (to > maxValue) {
        extra.intValue = extra.intValue + (to - maxValue)
        // wait until the added space is laid out
        withTimeoutOrNull(1000L) {
            snapshotFlow { scroll.maxValue }.first { it >= to - 2 }
        }
    }
    scroll.scrollBy((to - scroll.value).toFloat())
    history.clear()
    landed.intValue = scroll.value
}
