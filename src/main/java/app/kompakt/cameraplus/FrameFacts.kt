/*
 * Records per-frame camera metadata into fixed 64-slot ring arrays as capture results arrive, and
 * lets callers find which slot holds a given sensor timestamp. onCaptureCompleted writes each
 * result under a lock on this object, and find scans the stored stamps.
 */
package app.kompakt.cameraplus

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * What the camera reported about each frame it produced: the exposure time, the
 * rolling-shutter skew, the ISO and the auto-exposure state, kept for the last 64
 * frames and looked up by the frame's sensor timestamp.
 */
class FrameFacts : CameraCaptureSession.CaptureCallback() {

	private val stamps = LongArray(64)
	internal val exposures = LongArray(64)
	internal val skews = LongArray(64)
	internal val isos = IntArray(64)
	internal val aeStates = IntArray(64)
	/**
	 * This is the total number of results recorded and is never wrapped. count modulo 64 picks the
	 * next slot, so the 65th result overwrites slot 0.
	 */
	private var count = 0

	override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
		val t = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
		synchronized(this) {
			val slot = count % stamps.size
			stamps[slot] = t
			// -1 stands for a value the result did not report.
			exposures[slot] = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: -1L
			skews[slot] = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW) ?: -1L
			isos[slot] = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: -1
			aeStates[slot] = result.get(CaptureResult.CONTROL_AE_STATE) ?: -1
			count++
		}
	}

	/**
	 * Returns a slot index, or -1 before any frame is recorded. With a count of 70, an unmatched
	 * stamp falls back to slot 69 % 64 = 5.
	 */
	fun find(timestamp: Long): Int {
		if (count == 0) return -1
		// Before the ring fills, only the slots written so far are scanned.
		val window = kotlin.math.min(count, stamps.size)
		for (i in 0 until window) if (stamps[i] == timestamp) return i
		// Not found: fall back to the newest frame.
		return (count - 1) % stamps.size
	}
}
