/*
 * Finishes one focus-and-metering attempt, and a shared flag lets only the first call act. If this
 * attempt is still the newest and focus is locked, it marks the exposure as held, may set a video
 * exposure hold, applies capture request options and calls onDone once they are applied. Otherwise
 * onDone runs at once. The same instance can be reached from more than one runnable, and the flag
 * keeps the work to a single run.
 */
package app.kompakt.cameraplus.ui

import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import app.kompakt.cameraplus.Mode
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import kotlin.jvm.internal.Ref

// Does its work only once: applies the capture options for the latest request, or hands on to onDone.
class FocusFinish(
    val done: Ref.BooleanRef,
    val index: Int,
    val lockCount: IntArray,
    val mode: Mode,
    val live: LiveExposure,
    val control: Camera2CameraControl,
    val executor: Executor,
    val onDone: () -> Unit,
    val focusLocked: MutableState<Boolean>,
    val exposureHeld: MutableState<Boolean>,
    val paused: MutableState<Boolean>,
    val videoLive: MutableState<LiveExposure?>,
    val maxIso: MutableIntState,
    val manual: MutableState<Pair<Long, Int>?>,
) : () -> Unit {
    override fun invoke() {
        if (!done.element) {
            // The flag is raised before any work, so any later call on the same instance returns
            // without doing anything.
            done.element = true
            // Only the latest request applies its options.
            if (index == lockCount[0] && focusLocked.value) {
                exposureHeld.value = true
                // In video, hold the exposure at 1/60 s with the ISO raised to match, as long as that ISO
                // stays within the limit and the measured exposure is longer than 1/60 s.
                if (mode == Mode.Video) {
                    val current = if (paused.value) videoLive.value else live
                    // Each part falls back to the captured exposure when the live value is absent
                    // or lacks that part.
                    val exposureNs = current?.exposureNs ?: live.exposureNs
                    val iso = current?.iso ?: live.iso
                    if (exposureNs != null && iso != null) {
                        val track = 16_666_667L
                        // This keeps brightness equal: at ISO 400 and 33,333,334 ns, 400 ×
                        // 33,333,334 / 16,666,667 gives 800.
                        val isoAtTrack = (iso.toDouble() * exposureNs / track).roundToInt()
                        if (exposureNs > track && isoAtTrack <= maxIso.intValue) {
                            manual.value = track to isoAtTrack
                        }
                        Log.i(
                            "CompactCamera",
                            "Video exposure held: ${exposureNs / 1000} µs at ISO $iso" +
                                (manual.value?.let { ", set to ${it.first / 1000} µs at ISO ${it.second}" }
                                    ?: ", kept"),
                        )
                    }
                }
                // onDone is wrapped and registered on the returned future, so it runs on executor
                // after that future completes.
                control.setCaptureRequestOptions(cameraOptions(mode, true, true, manual.value))
                    .addListener(FunctionRunnable(onDone), executor)
            } else {
                onDone()
            }
        }
    }
}
