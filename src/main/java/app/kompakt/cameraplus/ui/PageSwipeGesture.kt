/*
 * Turns a vertical drag into a page request by setting one of two flags once a single gesture
 * travels far enough; the flags are only ever set true here, so the caller must reset them.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitPageSwipe(
    ahead: MutableState<Boolean>,
    previous: MutableState<Boolean>,
) {
    // Running sum of drag deltas for the current gesture, zeroed at start, end and cancel so
    // distance never carries over between gestures.
    var total = 0f
    // 24dp in pixels
    val slop = density * 24
    // Positive deltas mean a downward drag: at density 2 the slop is 48px, so a 50px pull down
    // sets previous.
    detectVerticalDragGestures(
        onDragStart = { total = 0f },
        onDragEnd = { total = 0f },
        onDragCancel = { total = 0f },
        onVerticalDrag = { _, delta ->
            total += delta
            if (total > slop) previous.value = true
            else if (total < -slop) ahead.value = true
        },
    )
}
