/*
 * Runs a polling loop that takes small snapshots of the camera preview, measures their brightness
 * with sampleLevels on a background dispatcher and smooths the result into shared state. It
 * returns at once unless video mode is ready and neither review nor pause is showing. Those
 * conditions are checked only on entry. After that the loop runs until its coroutine is cancelled.
 */
package app.kompakt.cameraplus.ui

import android.view.TextureView
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Mode
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** In video mode, keeps [levels] up to date by sampling the preview's frames
 *  every 400 ms and blending them into the current value. */
internal suspend fun pollLevels(
    mode: Mode,
    view: PreviewView,
    ready: MutableState<Boolean>,
    review: MutableState<Review?>,
    paused: MutableState<Boolean>,
    levels: MutableState<Levels>,
) {
    if (mode != Mode.Video || !ready.value || review.value != null || paused.value)
        return
    delay(400)
    while (true) {
        // The preview draws into its first TextureView child, if it has one.
        val texture = (0 until view.childCount)
            .firstNotNullOfOrNull { view.getChildAt(it) as? TextureView }
        if (texture != null) {
            // A failed read is treated as a miss.
            val bitmap = runCatching { texture.getBitmap(90, 160) }.getOrNull()
            if (bitmap != null) {
                // Scan the pixels off the main thread.
                val now = withContext(Dispatchers.Default) { sampleLevels(bitmap) }
                // Each pass moves a quarter of the way toward the new reading. A low of 40 and a
                // fresh 80 give (120 + 80) / 4 = 50.
                val low = (levels.value.low * 3 + now.low) / 4
                val high = (levels.value.high * 3 + now.high) / 4
                val next = Levels(low, high)
                // Only settle to a new value once it's clearly different,
                // so a flickering image doesn't make the meters shimmer.
                if (abs(low - levels.value.low) > 3 || abs(high - levels.value.high) > 3)
                    levels.value = next
            }
        }
        delay(400)
    }
}
