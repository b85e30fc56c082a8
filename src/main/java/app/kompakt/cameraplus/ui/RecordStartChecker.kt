/*
 * Times out a pending record press. It checks immediately when broken is set, otherwise after ten
 * seconds, and only then clears the press and posts a status.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** If a record press is still waiting after the window and recording can't
 *  start, give it up and report why. */
internal suspend fun checkRecordStart(
    canRecord: Boolean,
    sayCouldNotStart: String,
    sayNotReady: String,
    recordWaiting: MutableState<Boolean>,
    broken: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    if (!recordWaiting.value) return
    // When already broken, report at once; otherwise wait the whole window first.
    if (!broken.value) delay(10_000L)
    // canRecord is fixed at call time, so this check after the delay cannot see it change.
    if (recordWaiting.value && !canRecord) {
        recordWaiting.value = false
        status.value =
            if (broken.value) sayCouldNotStart else sayNotReady
    }
}
