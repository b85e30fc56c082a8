/*
 * Supplies the album picker's row content and a horizontal scrub modifier. The scrub loop follows
 * only the first pointer down and decides once per gesture whether the drag is a scrub. From then
 * on it consumes and reports each move, and exactly one end callback fires afterwards.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/** Content of one album entry: tapping it hands the row on and closes the picker. */
internal fun albumRowContent(
    onSelect: (Row) -> Unit,
    open: MutableState<Boolean>,
): @Composable (Row) -> Unit = { row ->
    AlbumRow(row, row.name, {
        onSelect(row)
        open.value = false
    })
}

/**
 * Horizontal scrub: reports the finger's x as a fraction of the width. A tap jumps to
 * where it landed; a mostly vertical drag is left alone and ends with `false`.
 */
internal fun Modifier.scrub(onMove: (fraction: Float) -> Unit, onEnd: (shot: Boolean) -> Unit): Modifier = composed {
    // pointerInput keyed on Unit never restarts, so the running gesture loop reads the latest
    // callbacks through these states.
    val move by rememberUpdatedState(onMove)
    val end by rememberUpdatedState(onEnd)
    Modifier.pointerInput(Unit) {
        // A drag must cross twice the platform touch slop before it commits either way.
        val slop = viewConfiguration.touchSlop * 2
        awaitEachGesture {
            val down = awaitFirstDown()
            var scrubbing = false
            var lifted = false
            while (true) {
                // If the first pointer drops out of the event, the loop ends without a lift and
                // reports false.
                val change = awaitPointerEvent(PointerEventPass.Main).changes
                    .firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    lifted = true
                    break
                }
                val dx = change.position.x - down.position.x
                val dy = change.position.y - down.position.y
                if (!scrubbing) {
                    // Mostly vertical: leave the gesture to whatever scrolls.
                    if (abs(dy) > slop && abs(dy) > abs(dx)) break
                    // Once set, scrubbing stays on, so later vertical motion no longer cancels the
                    // gesture.
                    if (abs(dx) > slop) scrubbing = true
                }
                if (scrubbing) {
                    change.consume()
                    // An x of 150 on a 300-pixel width gives 0.5; positions past either edge clamp
                    // to 0 or 1.
                    move((change.position.x / size.width).coerceIn(0f, 1f))
                }
            }
            when {
                lifted && scrubbing -> end(true)
                lifted -> {
                    // A lift before crossing the slop counts as a tap: report the down point, then
                    // end.
                    move((down.position.x / size.width).coerceIn(0f, 1f))
                    end(true)
                }
                else -> end(false)
            }
        }
    }
}
