/*
 * Renders the two buttons of the review's delete sheet and the actions behind them. The lambdas
 * only write to MutableState values that the caller holds, so closing or resetting the sheet
 * happens through those states.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Request

// The buttons of the delete sheet: the confirming action, then cancel.
@Composable
fun sheetContent(
    again: Boolean,
    taken: Review,
    reentry: Request?,
    context: Context,
    askDelete: MutableState<Boolean>,
    review: MutableState<Review?>,
    status: MutableState<String?>,
) {
    // A sheet that is not a retake reads as plain delete; otherwise the wording follows the kind
    // of capture, so a video offers recording again.
    val label = stringResource(
        when {
            !again -> R.string.camera_delete
            taken.video -> R.string.camera_record_again
            else -> R.string.camera_take_again
        }
    )
    val yes = remember(reentry, context, taken) {
        {
            askDelete.value = false
            review.value = null
            status.value = null
            taken.delete()
        }
    }
    val no = remember {
        {
            askDelete.value = false
        }
    }
    SheetButton(label, false, yes)
    SheetButton(
        stringResource(R.string.camera_sheet_cancel),
        true,
        no,
    )
}
