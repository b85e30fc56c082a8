/*
 * Locks the chosen items and handles the result the same way deletion does: a non-null result is
 * launched for system confirmation, and null means the lock is done. On direct success, the locked
 * notice is shown through the problem slot, selection ends and version is bumped. On failure, the
 * lock error is shown instead. Unlocking a selection (unlockSelected) ends the same way.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.Shot

/** Locks the whole selection; when the system has to confirm, its request is launched through [lockConfirm]. */
internal suspend fun lockSelected(
    lockedText: String,
    chosen: List<Shot>,
    lockConfirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    problem: MutableState<String?>,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    asking: MutableState<Boolean>,
    version: MutableIntState,
    errorLock: String,
) {
    val intent = runCatching {
        Locked.lock(chosen)
    }
    intent.onSuccess { platform ->
        if (platform != null) lockConfirm.launch(IntentSenderRequest.Builder(platform).build())
        else {
            // The success notice reuses the problem slot, so it replaces any message already shown
            // there.
            problem.value = lockedText
            stopSelecting(
                selecting       = selecting,
                picked          = picked,
                asking          = asking
            )
            version.intValue++
        }
    }
    intent.onFailure { problem.value = errorLock; version.intValue++ }
}

/** Unlocks the whole selection back into the gallery: [done] shows when every shot came back,
 *  [failed] when some stayed in the vault; either way selection ends and the vault loads again. */
internal suspend fun unlockSelected(
    chosen: List<Shot>,
    done: String,
    failed: String,
    problem: MutableState<String?>,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    asking: MutableState<Boolean>,
    version: MutableIntState,
) {
    val back = Locked.unlock(ArrayList(chosen))
    problem.value = if (back == chosen.size) done else failed
    stopSelecting(selecting, picked, asking)
    version.intValue++
}
