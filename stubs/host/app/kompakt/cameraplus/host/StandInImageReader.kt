/*
 * Part of the camera stand-in (see StandInCamera.kt): an ImageReader whose images carry data.
 * Robolectric's ShadowImageReader counts buffers and hands out images, but the images have no planes
 * and a counter for a timestamp. This one queues frames, tells the reader's listener as the native
 * reader would, and, when CameraX acquires an image, fills its planes and timestamp from the next
 * frame: what a camera HAL does to the Surface CameraX hands it. Under NATIVE graphics its Surface is
 * a real one (of a SurfaceTexture), which the camera session accepts.
 */
package app.kompakt.cameraplus.host

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/** One buffer: pixel data per plane and the sensor timestamp that CameraX matches results with. */
class StandInFrame(val timestamp: Long, val planes: List<Plane>) {
    class Plane(val bytes: ByteArray, val rowStride: Int, val pixelStride: Int)
}

@Implements(ImageReader::class)
class StandInImageReader : ShadowImageReader() {
    @RealObject lateinit var reader: ImageReader
    private val pending = ConcurrentLinkedQueue<StandInFrame>()

    @Implementation
    override fun nativeGetSurface(): Surface =
        super.nativeGetSurface().let { if (it.isValid) it else Surface(SurfaceTexture(false)) }.also { readers[it] = this }

    /** An image for CameraX: the next queued frame, or none (ACQUIRE_NO_BUFS). */
    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    override fun nativeImageSetupFromU(image: Image): Int {
        val frame = pending.poll() ?: return 1
        attach(image, frame)
        return 0
    }

    // (names must not match ImageReader methods: Robolectric would take them for implementations)
    val standInWidth get() = reader.width
    val standInHeight get() = reader.height
    val standInFormat get() = reader.imageFormat
    val pendingFrames get() = pending.size
    val maxImagesOfReader get() = reader.maxImages
    val hasListener get() = ReflectionHelpers.getField<Any?>(reader, "mListener") != null

    /** Queues [frame] into the reader's Surface. */
    fun deliver(frame: StandInFrame) {
        pending.add(frame)
        post.invoke(null, WeakReference(reader))
    }

    private fun attach(image: Image, frame: StandInFrame) {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val make = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
        make.isAccessible = true
        val planes = java.lang.reflect.Array.newInstance(planeClass, frame.planes.size)
        frame.planes.forEachIndexed { i, p ->
            // heap buffers: SurfacePlane.clearBuffer() would free direct ones natively
            java.lang.reflect.Array.set(planes, i, make.newInstance(image, p.rowStride, p.pixelStride, ByteBuffer.wrap(p.bytes)))
        }
        ReflectionHelpers.setField(image, "mPlanes", planes)
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp)
    }

    companion object {
        private val post = ImageReader::class.java.getDeclaredMethod("postEventFromNative", Any::class.java).apply { isAccessible = true }
        val readers: MutableMap<Surface, StandInImageReader> = Collections.synchronizedMap(WeakHashMap())

        /** The planes of the stand-in's picture in [format]: a JPEG, its brightness with grey colour, or RGBA. */
        fun planesFor(format: Int, w: Int, h: Int, jpeg: () -> ByteArray): List<StandInFrame.Plane> = when (format) {
            ImageFormat.JPEG -> listOf(StandInFrame.Plane(jpeg(), 0, 0))
            ImageFormat.YUV_420_888 -> {
                val pixels = StandInHal.pixels(w, h)
                listOf(
                    StandInFrame.Plane(ByteArray(w * h) { i -> pixels[i].let { ((it shr 16 and 255) * 299 + (it shr 8 and 255) * 587 + (it and 255) * 114) / 1000 }.toByte() }, w, 1),
                    StandInFrame.Plane(ByteArray(w * h / 2 - 1) { 0x80.toByte() }, w, 2),
                    StandInFrame.Plane(ByteArray(w * h / 2 - 1) { 0x80.toByte() }, w, 2))
            }
            else -> emptyList()  // PRIVATE: no CPU-visible planes
        }
    }
}
