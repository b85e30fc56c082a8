/*
 * Produces thumbnail bitmaps for shots by checking a 24 MiB in-memory LRU first, then JPEG files
 * in the cache's thumbs folder, then decoding from a source chosen by the URI scheme or the video
 * flag. Every cache key starts with the hex hash of the URI string plus an underscore, so forget
 * can drop all sizes and versions of one shot by that prefix. Photo decoding reads EXIF
 * orientation, may reuse the embedded EXIF thumbnail, and otherwise decodes with a power-of-two
 * sample size before rotating.
 */
package app.kompakt.cameraplus

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Thumbs {
    /**
     * Capacity is counted in bitmap bytes through sizeOf, so 24 shl 20 means 24 MiB of pixels
     * rather than 24 entries.
     */
    private val memory = object : LruCache<String, Bitmap>(24 shl 20) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private val dir: File by lazy {
        File(KameraPlusApp.ctx.cacheDir, "thumbs").apply { mkdirs() }
    }

    fun forget(shot: Shot) {
        val prefix = Integer.toHexString(shot.uri.toString().hashCode()) + "_"
        memory.snapshot().keys.filter { it.startsWith(prefix) }.forEach { memory.remove(it) }
        dir.listFiles { f -> f.name.startsWith(prefix) }?.forEach { it.delete() }
    }

    suspend fun of(shot: Shot, side: Int): Bitmap? = withContext(Dispatchers.IO) {
        // The modified time makes an edited shot miss old entries; the extra suffix keeps usbcard
        // keys distinct from other schemes' keys for the same hash.
        val key = Integer.toHexString(shot.uri.toString().hashCode()) + "_" +
            shot.modified + "_" + side + (if (shot.uri.scheme == "usbcard") "c2" else "")
        memory.get(key)?.let { return@withContext it }
        val disk = File(dir, "$key.jpg")
        (if (disk.exists()) BitmapFactory.decodeFile(disk.path) else null)?.let {
            memory.put(key, it); return@withContext it
        }
        // An exception or a null from any decoder returns null without caching anything.
        val decoded = runCatching {
            when {
                shot.uri.scheme == "ptp" -> Ptp.thumbnail(shot.uri)
                shot.uri.scheme == "usbcard" -> CardReader.thumbnail(shot.uri, side, shot.video)
                shot.video -> videoFrame(shot.uri, side)
                else -> photo(shot.uri, side)
            }
        }.getOrNull() ?: return@withContext null
        memory.put(key, decoded)
        // Only sides up to 400 are also written to disk; larger results stay in memory only, and
        // write failures are ignored.
        if (side <= 400) runCatching { disk.outputStream().use { decoded.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
        decoded
    }

    fun photo(uri: Uri, px: Int): Bitmap? = photoFrom(px) {
        KameraPlusApp.ctx.contentResolver.openInputStream(uri)
    }

    /**
     * The stream factory is called up to three times, so it must return a fresh stream on each
     * call.
     */
    fun photoFrom(px: Int, stream: () -> InputStream?): Bitmap? {
        var fromExif: Bitmap? = null
        var deg = 0
        // EXIF probe for orientation and embedded thumbnail; the full decode below opens its own streams
        runCatching {
            stream()?.use { input ->
                val exif = ExifInterface(input)
                deg = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    // Rotation only: the mirrored orientations share their rotation's angle and no
                    // flip is applied.
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
                    ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
                    ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
                if (px <= 200)
                    exif.thumbnailBitmap?.let {
                        val pw = exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, 0)
                        val ph = exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, 0)
                        // The embedded thumbnail is cropped to the main image's shape, e.g.
                        // 160x120 for a 4000x2250 image becomes 160x90.
                        fromExif = if (pw > 0 && ph > 0) shaped(it, pw.toFloat() / ph) else it
                    }
            }
        }
        fromExif?.let {
            // The embedded thumbnail is used only if its short side reaches three quarters of px,
            // e.g. 120 when px is 160.
            if (minOf(it.width, it.height) >= px * 3 / 4) return turned(it, deg)
        }
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        stream()?.use { BitmapFactory.decodeStream(it, null, opt) }
        if (opt.outWidth <= 0) return null
        var sample = 1
        // For 4000x3000 and px 400: 1500 and 750 pass, so sample becomes 4; 375 fails, leaving a
        // 750-pixel short side, never below px.
        while (minOf(opt.outWidth, opt.outHeight) / (sample * 2) >= px) sample *= 2
        return stream()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?.let { turned(it, deg) }
    }

    // Grabs the closest sync frame at the start of the video, scaled to twice the requested side.
    private fun videoFrame(uri: Uri, px: Int): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return try {
            val fd = KameraPlusApp.ctx.contentResolver.openFileDescriptor(uri, "r") ?: return null
            fd.use { mmr.setDataSource(it.fileDescriptor) }
            mmr.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, px * 2, px * 2)
        } finally {
            mmr.release()
        }
    }

    // Center-crops to the given aspect ratio unless it is already within 5% of it.
    private fun shaped(bm: Bitmap, ar: Float): Bitmap {
        val src = bm.width.toFloat() / bm.height
        if (abs(src - ar) / ar < .05f) return bm
        // For 160x120 cropped to 16:9, the target is wider, so h = 90 and the crop starts at y =
        // 15.
        return if (ar / src > 1) {
            val h = (bm.width / ar).toInt().coerceIn(1, bm.height)
            Bitmap.createBitmap(bm, 0, (bm.height - h) / 2, bm.width, h)
        } else {
            val w = (bm.height * ar).toInt().coerceIn(1, bm.width)
            Bitmap.createBitmap(bm, (bm.width - w) / 2, 0, w, bm.height)
        }
    }

    private fun turned(bm: Bitmap, deg: Int): Bitmap {
        if (deg == 0) return bm
        val r = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, Matrix().apply { postRotate(deg.toFloat()) }, true)
        // createBitmap can return the same bitmap, which must not be recycled.
        if (r != bm) bm.recycle()
        return r
    }

    // Placeholder bitmap with a bold centered label
    fun words(px: Int, label: String): Bitmap {
        // A 4:3 image px tall, with text sized px/7 and its baseline at 28% of the height.
        val w = px * 4 / 3
        val bm = Bitmap.createBitmap(w, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        canvas.drawColor(0xFFE6E6E6.toInt())
        canvas.drawText(label, w / 2f, px * .28f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF000000.toInt()
            textSize = px / 7f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        })
        return bm
    }
}
