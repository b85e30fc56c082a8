/*
 * Shows the confirm step for deleting a selection. One button runs the delete and passes along all
 * the selection state; the other only closes the prompt. The launcher, error text and problem slot
 * are passed through unchanged so the delete path can report its outcome.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shot

@Composable
internal fun ConfirmDeleteSheet(
    chosen: List<Shot>,
    confirm: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    errorDeleteAll: String,
    asking: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    version: MutableIntState,
    problem: MutableState<String?>
) {
    // Every state holder is forwarded by name, so the delete path can reset selecting, picked and
    // asking itself.
    SheetButton(
        label   = stringResource(R.string.gallery_confirm_delete),
        cancel  = false,
        onClick = {
            galleryScreenDeleteSelected(
                confirm     = confirm,
                selecting   = selecting,
                picked      = picked,
                chosen      = chosen,
                asking      = asking,
                version     = version,
                errorDeleteAll = errorDeleteAll,
                problem     = problem
            )
        }
    )
    // Cancel clears only asking, so the selection and the picked items stay as they were.
    SheetButton(
        label   = stringResource(R.string.gallery_cancel),
        cancel  = true,
        onClick = { asking.value = false }
    )
}
