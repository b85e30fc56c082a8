/*
 * Handles an activity result in four steps. It reports to Locked.confirmed whether the result code
 * was OK, puts hdrText in hdr on success or sdrText otherwise, leaves selection mode through
 * stopSelecting, and then raises the counter s by one.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Locked

class GalleryScreenLambda33(
    val hdrText: String,
    val sdrText: String,
    val hdr: MutableState<String?>,
    val ready: MutableState<Boolean>,
    val busy: MutableState<Set<Uri>>,
    val showShare: MutableState<Boolean>,
    val s: MutableIntState
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // -1 is Activity.RESULT_OK
        val isOk: Boolean = result.resultCode == -1
        Locked.confirmed(isOk)
        val msgToShow: String = if (isOk) this.hdrText else this.sdrText
        this.hdr.value = msgToShow
        stopSelecting(this.ready, this.busy, this.showShare)
        // intValue is read at call time, so a count of 4 becomes 5.
        this.s.intValue = this.s.intValue + 1
    }
}
