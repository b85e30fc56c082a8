/*
 * Turns a frame into a 256-bin luminance histogram and derives its levels from those bins.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap

/** Brightness range of a sampled frame; recycles the bitmap. */
internal fun sampleLevels(bitmap: Bitmap): Levels {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val bins = IntArray(256)
    for (pixel in pixels) {
        // The weights sum to 1000, so pure white gives 255*1000/1000 = 255, which keeps every
        // index inside the bins.
        val luminance = ((pixel shr 16 and 0xFF) * 299 + (pixel shr 8 and 0xFF) * 587 +
                (pixel and 0xFF) * 114) / 1000
        bins[luminance]++
    }
    val levels = levels(bins, pixels.size)
    bitmap.recycle()
    return levels
}

/** The levels between which a frame's brightness lies: the darkest and brightest of [bins] (a
 *  histogram of [count] pixels), leaving out the 1% at either end. */
internal fun levels(bins: IntArray, count: Int): Levels {
    val cut = count / 100
    var low = 0
    var seen = bins[0]
    while (low < 255 && seen <= cut) seen += bins[++low]
    var high = 255
    seen = bins[255]
    while (high > low && seen <= cut) seen += bins[--high]
    return Levels(low, high)
}
