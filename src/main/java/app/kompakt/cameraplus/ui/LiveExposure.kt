/*
 * Keeps the latest sensor exposure and ISO from each completed Camera2 capture and counts the
 * frames, then passes every result on unchanged to the wrapped callback.
 */
package app.kompakt.cameraplus.ui

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Camera2 CaptureCallback that records the exposure auto-exposure settled on.
 * Forwards every completed capture to [then], if one is given.
 */
class LiveExposure(val then: CameraCaptureSession.CaptureCallback? = null) :
    CameraCaptureSession.CaptureCallback() {

    /** Exposure time in nanoseconds. */
    @Volatile var exposureNs: Long? = null
    @Volatile var iso: Int? = null

    /** One-shot: fired once, on the 10th completed frame. */
    @Volatile var flowing: (() -> Unit)? = null
    @Volatile var frames = 0

    override fun onCaptureCompleted(
        session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult,
    ) {
        // A result that lacks this key leaves the previous reading in place instead of clearing
        // it.
        result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { exposureNs = it }
        result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { iso = it }
        // The hook is cleared before it runs, and only the tenth frame triggers it, so a hook
        // assigned after that frame does not run.
        if (++frames == 10) flowing?.also { flowing = null }?.invoke()
        then?.onCaptureCompleted(session, request, result)
    }
}
