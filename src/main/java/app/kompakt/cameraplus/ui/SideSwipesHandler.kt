/*
 * Turns a finished horizontal drag into at most one navigation call: leftward past the threshold
 * goes next, rightward goes back.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.jvm.internal.Ref

internal fun Modifier.sideSwipes(
    onNext: () -> Unit,
    onBack: () -> Unit,
): Modifier = composed {
    val onNext = rememberUpdatedState(onNext)
    val onBack = rememberUpdatedState(onBack)
    pointerInput(Unit) {
        // Summed drag distance, reset at each drag start and read only on release.
        val dx = Ref.FloatRef()
        detectHorizontalDragGestures(
            onDragStart = { dx.element = 0f },
            // A drag shorter than 32 dp in either direction triggers nothing.
            onDragEnd = GalleryScreenLambda41(dx, this, onNext, onBack),
            onHorizontalDrag = { _, d -> dx.element += d },
        )
    }
}
