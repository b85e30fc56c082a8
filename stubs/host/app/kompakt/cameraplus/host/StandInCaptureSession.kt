/*
 * Part of the camera stand-in (see StandInCamera.kt): the camera's capture session. Robolectric's
 * own (ShadowCameraCaptureSessionImpl) accepts requests and never answers. This one runs the
 * repeating request at about 30 frames a second and every capture once: each target Surface gets a
 * frame of StandInHal's picture (a JPEG for still captures, the brightness for analysis, the picture
 * itself for the viewfinder), and each request its capture callbacks, with a result whose focus and
 * exposure states follow the request as a camera's would.
 */
package app.kompakt.cameraplus.host

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraMetadata.*
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Answers a camera2 capture session from StandInHal. Repeating requests run on its single frame
 * thread every 33 ms, and one-shot captures are queued there once. Each request fills its target
 * readers or views, then gets onCaptureStarted and onCaptureCompleted on the caller's executor. No
 * call checks whether the session is closed, so capture() after close() still delivers frames,
 * where the platform session throws IllegalStateException.
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCaptureSession {
    @RealObject lateinit var session: CameraCaptureSessionImpl

    private class Repeating(val requests: List<CaptureRequest>, val callback: CaptureCallback?, val executor: Executor, val seq: Int)
    @Volatile private var repeating: Repeating? = null
    private var ticker: ScheduledFuture<*>? = null
    @Volatile private var afLocked = false
    @Volatile private var afScanFrames = 0  // AF_STATE ACTIVE_SCAN frames left before FOCUSED_LOCKED
    @Volatile private var closed = false

    // --- repeating ---
    @Implementation fun setRepeatingRequest(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = startRepeating(listOf(r), cb, exec(h))
    @Implementation fun setSingleRepeatingRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = startRepeating(listOf(r), cb, e)
    @Implementation fun setRepeatingBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = startRepeating(rs, cb, exec(h))
    @Implementation fun setRepeatingBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = startRepeating(rs, cb, e)
    /**
     * Stopping sends neither onCaptureSequenceCompleted nor onCaptureSequenceAborted for the
     * repeating sequence, which the platform session does.
     */
    @Implementation fun stopRepeating() { synchronized(this) { repeating = null; ticker?.cancel(false); ticker = null } }
    /**
     * Empty here, so captures already queued on the frame thread still complete, whereas the
     * platform discards pending and in-flight captures as fast as it can.
     */
    @Implementation fun abortCaptures() {}

    // --- one-shot ---
    @Implementation fun capture(r: CaptureRequest, cb: CaptureCallback?, h: Handler?) = submit(listOf(r), cb, exec(h))
    @Implementation fun captureSingleRequest(r: CaptureRequest, e: Executor, cb: CaptureCallback?) = submit(listOf(r), cb, e)
    @Implementation fun captureBurst(rs: List<CaptureRequest>, cb: CaptureCallback?, h: Handler?) = submit(rs, cb, exec(h))
    @Implementation fun captureBurstRequests(rs: List<CaptureRequest>, e: Executor, cb: CaptureCallback?) = submit(rs, cb, e)

    @Implementation fun close() {
        stopRepeating(); closed = true
        val cb = ReflectionHelpers.getField<CameraCaptureSession.StateCallback?>(session, "mStateCallback")
        cb?.onClosed(session)
    }

    /**
     * With no Handler, callbacks go to the main looper, whereas the platform uses the calling
     * thread's looper and throws IllegalArgumentException when that thread has none.
     */
    private fun exec(h: Handler?): Executor { val handler = h ?: Handler(Looper.getMainLooper()); return Executor { handler.post(it) } }

    private fun startRepeating(rs: List<CaptureRequest>, cb: CaptureCallback?, e: Executor): Int = synchronized(this) {
        val seq = StandInHal.nextSequence()
        repeating = Repeating(rs, cb, e, seq)
        StandInHal.repeating = rs.last()
        if (ticker == null) ticker = StandInHal.thread.scheduleAtFixedRate({
            val rep = repeating
            try {
                if (rep != null && !closed) rep.requests.forEach { frame(it, rep.callback, rep.executor, rep.seq) }
            } catch (t: Throwable) { t.printStackTrace(System.out) }
        }, 0, 33, TimeUnit.MILLISECONDS)
        seq
    }

    private fun submit(rs: List<CaptureRequest>, cb: CaptureCallback?, e: Executor): Int {
        val seq = StandInHal.nextSequence()
        StandInHal.thread.execute {
            var last = -1L
            try { rs.forEach { last = frame(it, cb, e, seq) } }
            catch (t: Throwable) { t.printStackTrace(System.out) }
            e.execute { cb?.onCaptureSequenceCompleted(session, seq, last) }
        }
        return seq
    }

    /** One sensor frame: buffers into the target ImageReaders, then the capture callbacks. */
    private fun frame(request: CaptureRequest, cb: CaptureCallback?, e: Executor, seq: Int): Long {
        val ts = System.nanoTime()
        val frameNumber = StandInHal.frameNumber.incrementAndGet()
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            // CameraX's FocusMeteringControl completes on the transition ACTIVE_SCAN -> FOCUSED_LOCKED
            CONTROL_AF_TRIGGER_START -> { afLocked = false; afScanFrames = 2 }
            CONTROL_AF_TRIGGER_CANCEL -> { afLocked = false; afScanFrames = 0 }
        }
        for (surface in request.targets) {
            val reader = StandInImageReader.readers[surface]
            if (reader == null) { StandInTextureView.deliver(surface) || StandInMediaCodec.deliver(surface, ts); continue }
            if (!reader.hasListener) continue  // nobody consumes it
            if (reader.pendingFrames >= reader.maxImagesOfReader) continue  // consumer behind: drop, like a full BufferQueue
            val planes = StandInImageReader.planesFor(reader.standInFormat, reader.standInWidth, reader.standInHeight) {
                StandInHal.jpeg(reader.standInWidth, reader.standInHeight, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0)
            }
            reader.deliver(StandInFrame(ts, planes))
        }
        val result = result(request, ts, frameNumber, seq)
        e.execute {
            cb?.onCaptureStarted(session, request, ts, frameNumber)
            cb?.onCaptureCompleted(session, request, result)
        }
        return frameNumber
    }

    private fun result(request: CaptureRequest, ts: Long, frameNumber: Long, seq: Int): TotalCaptureResult {
        // The CaptureResult constructor copies the metadata it is given, so fill the result's own
        // mResults after construction (as Robolectric's TotalCaptureResultBuilder does).
        val result = TotalCaptureResult(CameraMetadataNative(), seq)
        val meta = ReflectionHelpers.getField<CameraMetadataNative>(result, "mResults")
        fun <T> put(key: CaptureResult.Key<T>, value: T?) { if (value != null) meta.set(key, value) }
        val afMode = request.get(CaptureRequest.CONTROL_AF_MODE) ?: CONTROL_AF_MODE_CONTINUOUS_PICTURE
        val aeLock = request.get(CaptureRequest.CONTROL_AE_LOCK) == true
        val awbLock = request.get(CaptureRequest.CONTROL_AWB_LOCK) == true
        val flashMode = request.get(CaptureRequest.FLASH_MODE) ?: FLASH_MODE_OFF
        put(CaptureResult.SENSOR_TIMESTAMP, ts)
        put(CaptureResult.CONTROL_MODE, request.get(CaptureRequest.CONTROL_MODE) ?: CONTROL_MODE_AUTO)
        put(CaptureResult.CONTROL_AF_MODE, afMode)
        put(CaptureResult.CONTROL_AF_STATE, when {
            afMode == CONTROL_AF_MODE_OFF -> CONTROL_AF_STATE_INACTIVE
            afScanFrames > 0 -> { if (--afScanFrames == 0) afLocked = true; CONTROL_AF_STATE_ACTIVE_SCAN }
            afLocked -> CONTROL_AF_STATE_FOCUSED_LOCKED
            afMode == CONTROL_AF_MODE_AUTO -> CONTROL_AF_STATE_INACTIVE
            else -> CONTROL_AF_STATE_PASSIVE_FOCUSED
        })
        put(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE) ?: CONTROL_AE_MODE_ON)
        put(CaptureResult.CONTROL_AE_STATE, if (aeLock) CONTROL_AE_STATE_LOCKED else CONTROL_AE_STATE_CONVERGED)
        put(CaptureResult.CONTROL_AE_LOCK, aeLock)
        put(CaptureResult.CONTROL_AWB_MODE, request.get(CaptureRequest.CONTROL_AWB_MODE) ?: CONTROL_AWB_MODE_AUTO)
        put(CaptureResult.CONTROL_AWB_STATE, if (awbLock) CONTROL_AWB_STATE_LOCKED else CONTROL_AWB_STATE_CONVERGED)
        put(CaptureResult.CONTROL_AWB_LOCK, awbLock)
        put(CaptureResult.FLASH_MODE, flashMode)
        put(CaptureResult.FLASH_STATE, if (flashMode == FLASH_MODE_TORCH) FLASH_STATE_FIRED else FLASH_STATE_READY)
        put(CaptureResult.CONTROL_AF_REGIONS, request.get(CaptureRequest.CONTROL_AF_REGIONS))
        put(CaptureResult.CONTROL_AE_REGIONS, request.get(CaptureRequest.CONTROL_AE_REGIONS))
        put(CaptureResult.CONTROL_AWB_REGIONS, request.get(CaptureRequest.CONTROL_AWB_REGIONS))
        put(CaptureResult.CONTROL_ZOOM_RATIO, request.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        put(CaptureResult.SCALER_CROP_REGION, request.get(CaptureRequest.SCALER_CROP_REGION))
        put(CaptureResult.JPEG_ORIENTATION, request.get(CaptureRequest.JPEG_ORIENTATION))
        put(CaptureResult.LENS_STATE, LENS_STATE_STATIONARY)
        // Auto exposure settles on 1/50 s at ISO 400; with it off, the request's own values hold.
        val manual = request.get(CaptureRequest.CONTROL_AE_MODE) == CONTROL_AE_MODE_OFF
        put(CaptureResult.SENSOR_EXPOSURE_TIME, if (manual) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) else 20_000_000L)
        put(CaptureResult.SENSOR_SENSITIVITY, if (manual) request.get(CaptureRequest.SENSOR_SENSITIVITY) else 400)
        put(CaptureResult.LENS_APERTURE, 1.8f)
        put(CaptureResult.LENS_FOCAL_LENGTH, 4.2f)
        // TotalCaptureResult(meta, seq) leaves request/frame number unset; CameraX needs getRequest()
        // (its TagBundle, FLASH_MODE, ...) and the frame number.
        ReflectionHelpers.setField(android.hardware.camera2.CaptureResult::class.java, result, "mRequest", request)
        ReflectionHelpers.setField(android.hardware.camera2.CaptureResult::class.java, result, "mFrameNumber", frameNumber)
        ReflectionHelpers.setField(android.hardware.camera2.CaptureResult::class.java, result, "mCameraId", StandInCamera.ID)
        return result
    }
}
