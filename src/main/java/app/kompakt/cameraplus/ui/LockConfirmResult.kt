/*
 * Handles an activity result in four steps. It reports to Locked.confirmed whether the result code
 * was OK, puts lockedText in problem on success or errorLock otherwise, leaves selection mode
 * through stopSelecting, and then raises the counter version by one.
 */
package app.kompakt.cameraplus.ui

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Locked

class LockConfirmResult(
    val lockedText: String,
    val errorLock: String,
    val problem: MutableState<String?>,
    val selecting: MutableState<Boolean>,
    val picked: MutableState<Set<Uri>>,
    val asking: MutableState<Boolean>,
    val version: MutableIntState
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        val isOk: Boolean = result.resultCode == Activity.RESULT_OK
        Locked.confirmed(isOk)
        this.problem.value = if (isOk) this.lockedText else this.errorLock
        stopSelecting(this.selecting, this.picked, this.asking)
        // intValue is read at call time, so a count of 4 becomes 5.
        this.version.intValue = this.version.intValue + 1
    }
}
