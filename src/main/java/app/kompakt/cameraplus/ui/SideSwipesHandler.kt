/*
 * Turns a finished horizontal drag into at most one navigation call: leftward past the threshold
 * goes next, rightward goes back.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

internal fun Modifier.sideSwipes(
    onNext: () -> Unit,
    onBack: () -> Unit,
): Modifier = composed {
    val onNext by rememberUpdatedState(onNext)
    val onBack by rememberUpdatedState(onBack)
    pointerInput(Unit) {
        // Summed drag distance, reset at each drag start and read only on release.
        var dx = 0f
        detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onDragEnd = {
                when {
                    // A drag shorter than SIDESWIPE_DX in either direction triggers nothing.
                    dx <= -SIDESWIPE_DX -> onNext()
                    dx >= SIDESWIPE_DX -> onBack()
                }
            },
            onHorizontalDrag = { _, d -> dx += d },
        )
    }
}
