/*
 * Stand-in for the phone's back camera under Robolectric, at the camera2 level so that CameraX runs
 * on it as it is: the camera's characteristics, its "HAL" (StandInHal: a frame thread that makes
 * every frame from one picture) and, in the files beside this one, the device's request templates,
 * the capture session, the image readers (and their images' HardwareBuffers) and the viewfinder's
 * TextureView that the frames reach. Tests and the start command call StandInCamera.install and list
 * StandInCameraDevice, StandInCaptureSession, StandInImageReader, StandInSurfaceImage and
 * StandInTextureView in their @Config shadows (under NATIVE graphics also StandInSurface).
 */
package app.kompakt.cameraplus.host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import androidx.camera.camera2.internal.DisplayInfoManager
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object StandInCamera {
    const val ID = "0"
    val SENSOR = Size(1920, 1440)

    /** Adds the back camera to the camera service; CameraX then finds it when it starts. */
    fun install(context: Context) {
        // CameraX keeps the display's size for the whole process; a test before may have had another.
        ReflectionHelpers.setStaticField(DisplayInfoManager::class.java, "sInstance", null)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s: ShadowCameraCharacteristics = Shadow.extract(chars)
        // The builder takes HAL formats: 0x21 JPEG, 0x22 PRIVATE, 0x23 YUV_420_888.
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            listOf(Size(1920, 1440), Size(1280, 960), Size(640, 480)).forEach { addOutputSize(0x21, it) }
            listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)).forEach { addOutputSize(0x22, it); addOutputSize(0x23, it) }
        }.build()
        s.set(LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        s.set(SENSOR_ORIENTATION, 90)
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        s.set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(SCALER_STREAM_CONFIGURATION_MAP, map)
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, SENSOR.width, SENSOR.height))
        s.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, SENSOR)
        s.set(SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
        s.set(SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
        s.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
        s.set(LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(1.8f))
        s.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        s.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        s.set(CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        s.set(CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        s.set(CONTROL_AE_AVAILABLE_MODES, intArrayOf(0, 1, 2, 3))
        s.set(CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4))
        s.set(CONTROL_AWB_AVAILABLE_MODES, intArrayOf(0, 1))
        s.set(CONTROL_MAX_REGIONS_AE, 1)
        s.set(CONTROL_MAX_REGIONS_AF, 1)
        s.set(CONTROL_MAX_REGIONS_AWB, 1)
        s.set(CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        s.set(FLASH_INFO_AVAILABLE, true)
        s.set(REQUEST_PARTIAL_RESULT_COUNT, 1)
        s.set(SYNC_MAX_LATENCY, CameraMetadata.SYNC_MAX_LATENCY_PER_FRAME_CONTROL)
        s.set(SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(ID, chars)
    }
}

/** The stand-in's "HAL": one frame thread, frame and sequence counters, and the picture every frame
 *  is made from, as the sensor sees it (landscape). */
object StandInHal {
    val thread = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "StandInHal").also { it.isDaemon = true } }
    val frameNumber = AtomicLong()
    private val sequence = AtomicInteger()
    private val scaled = ConcurrentHashMap<Size, IntArray>()
    private val jpegs = ConcurrentHashMap<Int, ByteArray>()

    /** What the sensor sees; a test may show it another picture. By default a grey test card. */
    @Volatile var picture: Bitmap = card()
        set(value) { field = value; scaled.clear(); jpegs.clear() }

    /** The repeating request the camera runs now, as the app last set it. */
    @Volatile var repeating: CaptureRequest? = null

    fun nextSequence() = sequence.incrementAndGet()

    /** The picture's ARGB pixels at [w] x [h] (nearest neighbour; Canvas drawing would need NATIVE graphics). */
    fun pixels(w: Int, h: Int): IntArray = scaled.getOrPut(Size(w, h)) {
        val p = picture
        val source = IntArray(p.width * p.height).also { p.getPixels(it, 0, p.width, 0, 0, p.width, p.height) }
        IntArray(w * h) { i -> source[(i / w) * p.height / h * p.width + (i % w) * p.width / w] }
    }

    fun bitmap(w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels(w, h), 0, w, 0, 0, w, h) }

    /** The picture as the JPEG a camera writes for CaptureRequest.JPEG_ORIENTATION [orientation]. */
    fun jpeg(w: Int, h: Int, orientation: Int): ByteArray = jpegs.getOrPut(w * 31 + h * 7 + orientation) {
        val tmp = File.createTempFile("standin", ".jpg")
        try {
            tmp.writeBytes(ByteArrayOutputStream().also { bitmap(w, h).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
            ExifInterface(tmp.path).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, when (orientation) {
                    90 -> ExifInterface.ORIENTATION_ROTATE_90
                    180 -> ExifInterface.ORIENTATION_ROTATE_180
                    270 -> ExifInterface.ORIENTATION_ROTATE_270
                    else -> ExifInterface.ORIENTATION_NORMAL
                }.toString())
                saveAttributes()
            }
            tmp.readBytes()
        } finally { tmp.delete() }
    }

    /** A grey ramp with a black and a white block, so that the viewfinder's levels have work. */
    private fun card(): Bitmap {
        val w = 160; val h = 120
        val pixels = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            val v = when {
                x in 40 until 70 && y in 35 until 85 -> 10
                x in 90 until 120 && y in 35 until 85 -> 245
                else -> 60 + x * 120 / w
            }
            Color.rgb(v, v, v)
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }
}
