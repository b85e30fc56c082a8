/*
 * Sets both record flags back to false so the next press starts with no pending retry.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

/** Clears the pending record press and its retry flag. */
internal suspend fun resetRecordState(recordWaiting: MutableState<Boolean>, retried: MutableState<Boolean>) {
    recordWaiting.value = false
    retried.value = false
}
