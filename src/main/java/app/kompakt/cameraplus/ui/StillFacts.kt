/*
 * Records exposure details from the latest still-capture result and ignores preview and other
 * requests.
 */
package app.kompakt.cameraplus.ui

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import app.kompakt.cameraplus.Facts

class StillFacts : CameraCaptureSession.CaptureCallback() {
    /**
     * Marked volatile because camera callbacks and readers may run on different threads. Stays
     * null until the first still capture completes.
     */
    @Volatile var last: Facts? = null
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        // Requests that leave the intent unset read as null and are skipped as well.
        if (request.get(CaptureRequest.CONTROL_CAPTURE_INTENT) != CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) return
        last = Facts(result.get(CaptureResult.SENSOR_EXPOSURE_TIME), result.get(CaptureResult.SENSOR_SENSITIVITY),
            result.get(CaptureResult.LENS_APERTURE), result.get(CaptureResult.LENS_FOCAL_LENGTH),
            result.get(CaptureResult.FLASH_STATE)?.let { it == CaptureResult.FLASH_STATE_FIRED })
    }
}
