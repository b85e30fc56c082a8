/*
 * Reads QR codes from the viewfinder's analysis frames: the frame's brightness plane becomes a grey
 * picture that QrReader decodes. One scanner serves one analyzer, so its buffers are reused.
 */
package app.kompakt.cameraplus

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy

class QrScanner {
    private var pixels = IntArray(0)

    /** When a code was last shown, on the elapsed-realtime clock in milliseconds. */
    val seen = LongArray(1)

    /** The text of a QR code in [image], or null. */
    fun scan(image: ImageProxy): String? {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val width = image.width
        val height = image.height
        if (pixels.size != width * height) pixels = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val luma = buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
            pixels[y * width + x] = (0xFF shl 24) or (luma * 0x010101)
        }
        return QrReader.find(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888))
    }
}
