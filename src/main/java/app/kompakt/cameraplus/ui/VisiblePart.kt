/*
 * What a zoomed picture shows: the part of the bitmap inside the viewer's [area] when it is fitted
 * there, scaled by [scale] about the area's centre and moved by [offset] (ZoomState's values).
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal var ZoomState.scale: Float
    get() = scaleState.floatValue
    set(value) { scaleState.floatValue = value }
internal var ZoomState.area: IntSize
    get() = packedArea().let { IntSize((it shr 32).toInt(), it.toInt()) }
    set(value) { areaState.value = pack(value.width, value.height) }
internal var ZoomState.offset: Offset
    get() = unpack(packedOffset())
    set(value) { offsetState.value = pack(value.x.toRawBits(), value.y.toRawBits()) }

/** [offset] kept within the overflow of the area scaled by [scale]. */
internal fun ZoomState.clamp(offset: Offset, scale: Float): Offset =
    unpack(clampPacked(pack(offset.x.toRawBits(), offset.y.toRawBits()), scale))

private fun pack(high: Int, low: Int) = (high.toLong() shl 32) or (low.toLong() and 0xFFFFFFFFL)
private fun unpack(packed: Long) = Offset(Float.fromBits((packed shr 32).toInt()), Float.fromBits(packed.toInt()))

/** The visible part of this bitmap, or null when none of it shows. */
internal fun Bitmap.visiblePart(area: IntSize, scale: Float, offset: Offset): Bitmap? {
    val fit = minOf(area.width.toFloat() / width, area.height.toFloat() / height)
    // From a point on screen back to the bitmap: undo the move and the scale, then the fit.
    fun x(at: Float) = (area.width / 2f + (at - area.width / 2f - offset.x) / scale - (area.width - width * fit) / 2f) / fit
    fun y(at: Float) = (area.height / 2f + (at - area.height / 2f - offset.y) / scale - (area.height - height * fit) / 2f) / fit
    val left = x(0f).toInt().coerceIn(0, width)
    val right = x(area.width.toFloat()).toInt().coerceIn(0, width)
    val top = y(0f).toInt().coerceIn(0, height)
    val bottom = y(area.height.toFloat()).toInt().coerceIn(0, height)
    return if (right > left && bottom > top) Bitmap.createBitmap(this, left, top, right - left, bottom - top) else null
}
