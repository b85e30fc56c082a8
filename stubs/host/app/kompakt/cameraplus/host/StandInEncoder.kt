/*
 * Stand-in for the phone's video encoder under Robolectric. Robolectric's MediaCodecList is empty
 * and its MediaCodec takes no frames from a Surface, so CameraX's Recorder would get none. install()
 * lists an H.264 encoder that takes its input from a Surface, as a phone's hardware encoder does;
 * StandInMediaCodec (in its @Config shadows) gives that encoder its input surface. Each frame that
 * the stand-in camera's session sends to the surface comes out as one encoded buffer (a key frame
 * of placeholder bytes, not real H.264), and the end of the input as the last one, so the
 * Recorder's muxer writes them to the file it records to.
 */
package app.kompakt.cameraplus.host

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Environment
import android.view.Surface
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

object StandInEncoder {
    /** Size of each encoded buffer. */
    const val FRAME_BYTES = 1024

    fun install() {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(true)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel51 }))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.standin.avc.encoder")
            .setIsEncoder(true).setIsHardwareAccelerated(true).setCapabilities(caps).build())
        // The Recorder wants room for a recording on the storage it records to (Robolectric reports none).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES) { _, out ->
            while (out.hasRemaining()) out.put(0x55)
        })
    }
}

@Implements(MediaCodec::class)
class StandInMediaCodec : ShadowMediaCodec() {

    @Implementation
    protected fun native_setInputSurface(surface: Surface) {
        codecs[surface] = this
    }

    @Implementation
    fun signalEndOfInputStream() = encode(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

    /** One frame in: one buffer out, through Robolectric's codec, on an input buffer the app holds. */
    @Synchronized
    private fun encode(presentationUs: Long, flags: Int) {
        val free = ReflectionHelpers.getField<List<Int>>(this, "inputBuffersPendingQueuing").firstOrNull() ?: return
        native_queueInputBuffer(free, 0, StandInEncoder.FRAME_BYTES, presentationUs, flags)
    }

    companion object {
        private val codecs: MutableMap<Surface, StandInMediaCodec> = Collections.synchronizedMap(WeakHashMap())

        @Implementation
        @JvmStatic
        protected fun native_createPersistentInputSurface(): Surface =
            Class.forName("android.media.MediaCodec\$PersistentSurface").getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Surface

        @Implementation
        @JvmStatic
        protected fun native_releasePersistentInputSurface(surface: Surface) {
            codecs.remove(surface)
        }

        /** Sends a frame taken at [timestampNs] to the encoder whose input [surface] is; false when it is none's. */
        fun deliver(surface: Surface, timestampNs: Long): Boolean {
            val codec = codecs[surface] ?: return false
            codec.encode(timestampNs / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME)
            return true
        }
    }
}
