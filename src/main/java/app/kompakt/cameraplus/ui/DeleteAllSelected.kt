/*
 * Deletes the chosen items in one call and branches on what comes back. A non-null result means
 * the system must confirm, so it is launched as a request. A null result means the deletion is
 * already done, so the selection state is reset at once. A thrown error is caught here rather than
 * escaping the coroutine.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState

import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Shots

/** Deletes the whole selection; when the system has to confirm, its request is launched through [confirm]. */
internal suspend fun deleteAllSelected(
    chosen: List<Shot>,
    confirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    asking: MutableState<Boolean>,
    version: MutableIntState,
    errorDeleteAll: String,
    problem: MutableState<String?>
) {
    // runCatching sends any exception from Shots.deleteAll to the failure branch below.
    val result = runCatching { Shots.deleteAll(chosen) }
    result.onSuccess { pending ->
        if (pending != null) {
            confirm.launch(IntentSenderRequest.Builder(pending).build())
        } else {
            galleryScreenDeleted(
                selecting         = selecting,
                picked            = picked,
                asking            = asking,
                version           = version,
                chosen            = chosen
            )
        }
    }
    // On failure the error text is shown and version is still bumped.
    result.onFailure { problem.value = errorDeleteAll; version.intValue++ }
}

/** Closes the question, then deletes the selection in the app's scope (GalleryScreenLambda32 kind 2). */
internal fun galleryScreenDeleteSelected(
    confirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>, selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>, chosen: List<Shot>, asking: MutableState<Boolean>, version: MutableIntState,
    errorDeleteAll: String, problem: MutableState<String?>,
) = GalleryScreenLambda32(confirm, asking, selecting, picked, problem, version, errorDeleteAll, ArrayList(chosen))()
