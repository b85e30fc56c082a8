/*
 * Handles pointer input for a zoomable gallery image. Pinch and drag update the scale and offset
 * of a shared ZoomState, and a horizontal swipe on an unzoomed image calls onNext or onBack. The
 * tap and double-tap handlers write to the same ZoomState. The lastPinch timestamp it holds blocks
 * swipes for 500 ms after a pinch.
 */
package app.kompakt.cameraplus.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal suspend fun PointerInputScope.zoomGestures(zoom: ZoomState, onNext: () -> Unit, onBack: () -> Unit) = awaitEachGesture {
    // Passing requireUnconsumed = false lets a gesture start even when another handler already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    var sawPinch = false
    var panX = 0f
    var panY = 0f
    val zoomedAtStart = zoom.scale > 1f
    do {
        val event = awaitPointerEvent(PointerEventPass.Main)
        if (event.changes.count { it.pressed } > 1) sawPinch = true
        val currentSize = event.calculateCentroidSize(useCurrent = true)
        val previousSize = event.calculateCentroidSize(useCurrent = false)
        // This is the ratio of the pointers' spread around the centroid. Fingers moving from 100px
        // to 110px apart give 1.1, and a single pointer (size 0) gives 1.
        val gestureZoom = if (currentSize == 0f || previousSize == 0f) 1f else currentSize / previousSize
        val current = event.calculateCentroid(useCurrent = true)
        val pan = if (current == Offset.Unspecified) Offset.Zero else current - event.calculateCentroid(useCurrent = false)
        if (sawPinch || zoom.scale > 1f) {
            val nextScale = (zoom.scale * gestureZoom).coerceIn(1f, 5f)
            // Scales below 1.03 snap to exactly 1, so the next line resets the offset to zero.
            zoom.scale = if (nextScale < 1.03f) 1f else nextScale
            zoom.offset = if (zoom.scale == 1f) Offset.Zero else zoom.clamp(zoom.offset + pan, zoom.scale)
            // An unmoved single touch is not consumed.
            if (sawPinch || pan.getDistance() > 0.5f) event.changes.forEach { it.consume() }
        } else {
            // Unzoomed single-finger movement is only summed here, for the swipe test after
            // release.
            panX += pan.x
            panY += pan.y
        }
    } while (event.changes.any { it.pressed })

    val now = SystemClock.uptimeMillis()
    if (sawPinch) zoom.lastPinch = now
    // A horizontal swipe on an unzoomed image, not right after a pinch, pages through the gallery
    if (!sawPinch && !zoomedAtStart && zoom.scale == 1f && now - zoom.lastPinch > 500L &&
        abs(panX) > 48.dp.toPx() && abs(panX) > abs(panY) * 2
    ) {
        // Negative panX is a leftward swipe. For example, -60dp across and 20dp down passes both
        // checks and calls onNext.
        if (panX < 0) onNext() else onBack()
    }
}

/**
 * When onTap is null, no tap callback is passed.
 */
internal suspend fun PointerInputScope.zoomTapGestures(onTap: (() -> Unit)?, zoom: ZoomState) = detectTapGestures(
    onDoubleTap = zoomDoubleTapHandler(zoom),
    onTap = onTap?.let { click -> { _: Offset -> click() } },
)

/**
 * Each double tap toggles between 1 and ZoomSmartScale and always recentres.
 */
internal fun zoomDoubleTapHandler(zoom: ZoomState): (Offset) -> Unit = { _ ->
    val smartScale = if (zoom.scale == 1f) ZoomSmartScale else 1f
    zoom.scale = smartScale
    zoom.offset = Offset.Zero
}
