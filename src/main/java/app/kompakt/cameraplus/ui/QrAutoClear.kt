/*
 * Clears a shown QR result once no code has been seen for more than three seconds, checking every
 * half second; while the QR panel is open the result is kept.
 */
package app.kompakt.cameraplus.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.QrCode
import kotlinx.coroutines.delay

class QrAutoClear(
    private val qrSeen: LongArray,
    private val qr: MutableState<QrCode?>,
    private val qrOpen: MutableState<Boolean>,
) {
    suspend fun autoClear() {
        if (qr.value == null) return
        delay(500)
        while (true) {
            // qrSeen[0] is an elapsedRealtime stamp, so a stamp of 10000 with a current time of
            // 13100 gives 3100, which is over 3000 and clears the result.
            if (!qrOpen.value && SystemClock.elapsedRealtime() - qrSeen[0] > 3_000L) {
                qr.value = null
            }
            if (qr.value == null) break
            delay(500)
        }
    }
}
