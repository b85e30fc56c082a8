/*
 * Removes the focus marker 1.5 seconds after a tap unless focus is locked; the lock is checked
 * only before waiting.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.delay

/** Clear a transient (not-yet-locked) focus tap after 1.5 seconds; leave a locked focus on screen. */
internal suspend fun cameraClearFocusAfterDelay(
    focusAt: MutableState<Offset?>,
    focusLocked: MutableState<Boolean>,
) {
    if (focusAt.value != null && !focusLocked.value) {
        delay(1500)
        focusAt.value = null
    }
}
