/*
 * Builds a greyscale matrix that maps the low to high range onto 0 to 255 and sets it as the layer
 * paint of each TextureView child.
 */
package app.kompakt.cameraplus.ui

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.TextureView

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState

/** Show the preview in grey, stretching the range between the low and high levels to full scale. */
internal fun cameraTintTextureViews(view: PreviewView, levels: MutableState<Levels>) {
    val l = levels.value
    val paint = Paint()
    // Clamped to 1 so equal levels do not divide by zero.
    val span = (l.high - l.low).coerceAtLeast(1)
    val scale = 255f / span
    val offset = -scale * l.low
    // Luma weights scaled by the stretch; for low 16 and high 235, scale is about 1.164 and offset
    // about -18.6.
    val r = scale * 0.299f; val g = scale * 0.587f; val b = scale * 0.114f
    paint.colorFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
        r, g, b, 0f, offset, r, g, b, 0f, offset, r, g, b, 0f, offset, 0f, 0f, 0f, 1f, 0f)))
    view.tag = paint
    for (i in 0 until view.childCount) {
        (view.getChildAt(i) as? TextureView)?.setLayerPaint(paint)
    }
}
