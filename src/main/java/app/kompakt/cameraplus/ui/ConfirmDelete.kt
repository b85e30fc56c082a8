/*
 * Deletes a shot and reports success to onDeleted.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Shots
import app.kompakt.cameraplus.Thumbs

internal suspend fun confirmDelete(
    shot: Shot,
    onDeleted: () -> Unit,
    confirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    errorDelete: String,
    problem: MutableState<String?>
) {
    runCatching { Shots.delete(shot) }
        .onSuccess { pending ->
            if (pending == null) {
                Thumbs.forget(shot)
                onDeleted()
            } else confirm.launch(IntentSenderRequest.Builder(pending).build())
        }
        .onFailure { problem.value = errorDelete }
}
