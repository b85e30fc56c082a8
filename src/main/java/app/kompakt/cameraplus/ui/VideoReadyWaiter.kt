/*
 * Polls every 100 ms to decide when video may be treated as ready. It clears videoReady first, so
 * the flag stays false throughout the wait, and for good if the mode or readiness check fails.
 */
package app.kompakt.cameraplus.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Steady
import kotlinx.coroutines.delay

/** In video mode, sets [videoReady] once video has flowed for a second while
 *  [steady] is absent or connected, or after eight seconds at most. */
internal suspend fun waitForVideoReady(
    mode: Mode,
    ready: MutableState<Boolean>,
    videoFlowing: MutableState<Boolean>,
    steady: MutableState<Steady?>,
    videoReady: MutableState<Boolean>,
) {
    videoReady.value = false
    if (mode != Mode.Video || !ready.value) return
    val started = SystemClock.elapsedRealtime()
    // Records the time of the first pass that saw video flowing. It is never reset, so a later
    // stall does not restart the one-second count.
    var streamSince: Long? = null
    while (true) {
        val now = SystemClock.elapsedRealtime()
        if (videoFlowing.value && streamSince == null) streamSince = now
        if (streamSince != null && now - streamSince >= 1000) {
            val report = steady.value
            // A report that is present but not connected keeps the loop waiting until it connects
            // or the deadline passes.
            if (report == null || report.connected) break
        }
        // Give up waiting after the deadline.
        if (now - started >= 8_000) break
        delay(100)
    }
    videoReady.value = true
}
