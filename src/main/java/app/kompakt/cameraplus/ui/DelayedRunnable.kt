/*
 * When run, measures the time elapsed since the start time on the elapsed-realtime clock and posts
 * the callback on the handler for whatever remains.
 */
package app.kompakt.cameraplus.ui

import android.os.Handler
import android.os.SystemClock

/** Posts the callback so that it runs no sooner than 600 ms after the start time. */
internal class DelayedRunnable(
    private val handler: Handler,
    private val startTime: Long,
    private val callback: () -> Unit
) : Runnable {
    override fun run() {
        val minFeedbackMs = 600
        val elapsed = (SystemClock.elapsedRealtime() - startTime)
        // At 200 ms elapsed the delay is 400 ms; past 600 ms it clamps to 0.
        val delayMs = maxOf(0L, minFeedbackMs - elapsed)
        handler.postDelayed({ callback() }, delayMs)
    }
}
