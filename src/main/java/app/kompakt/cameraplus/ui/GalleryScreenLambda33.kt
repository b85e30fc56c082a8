/*
 * Handles an activity result in four steps. It reports to Locked.confirmed whether the result code
 * was OK, puts hdrText in hdr on success or sdrText otherwise, leaves selection mode through
 * galleryScreenStopSelecting, and then raises the counter s by one.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import app.kompakt.cameraplus.Locked

class GalleryScreenLambda33(
    val hdrText: String,
    val sdrText: String,
    val hdr: MutableState<String>,
    val ready: MutableState<Boolean?>,
    val busy: MutableState<Boolean?>,
    val showShare: MutableState<Boolean?>,
    val s: ParcelableSnapshotMutableIntState
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // -1 is Activity.RESULT_OK
        val isOk: Boolean = result.resultCode == -1
        Locked.confirmed(isOk)
        val msgToShow: String = if (isOk) this.hdrText else this.sdrText
        this.hdr.value = msgToShow
        galleryScreenStopSelecting(this.ready, this.busy, this.showShare)
        // intValue is read at call time, so a count of 4 becomes 5.
        galleryScreenSetCount(this.s, this.s.intValue + 1)
    }
}
