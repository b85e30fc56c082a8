/*
 * Hears USB devices come and go while the import screen shows: the list found so far is dropped at
 * once (the screen looks again), and again [seconds] later, once the device has settled; another
 * change within that time starts the wait anew.
 */
package app.kompakt.cameraplus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class UsbChangesReceiver(
    private val handler: Handler,
    private val found: MutableState<*>,
    private val again: MutableIntState,
    private val seconds: Int,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        (found as MutableState<Any?>).value = null
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ again.intValue++ }, seconds * 1000L)
    }
}
