/*
 * Draws one of three parts of the gallery viewer from a single class: the delete confirmation
 * buttons, the top bar icons, or the "copy all" button for recognized text. Each public
 * constructor fixes `kind` and puts its arguments into seven shared slots in its own order.
 * `invoke` switches on `kind` and casts each slot back using that same order. So a constructor's
 * argument order and the casts in its `invoke` branch must change together. The click handlers
 * only write to the `MutableState` objects passed in, and the caller reads those states.
 */
package app.kompakt.cameraplus.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shot
import kotlinx.coroutines.launch

// Three composable bodies of the gallery viewer sharing one class; [kind] picks which one runs.
class GalleryScreenViewer12Lambda3 private constructor(
    private val kind: Int,
    private val shot: Any?,
    private val onDeleted: Any?,
    private val confirm: Any?,
    private val errorDelete: Any?,
    private val asking: State<*>,
    private val problem: MutableState<*>,
) {
    // Buttons of the delete confirmation sheet
    constructor(
        launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
        asking: MutableState<Boolean>,
        problem: MutableState<String?>,
        shot: Shot,
        errorDelete: String,
        onDeleted: () -> Unit,
    ) : this(0, shot, onDeleted, launcher, errorDelete, asking, problem)

    // Top bar icons: details, share and delete
    constructor(
        videoState: VideoState?,
        shot: Shot,
        sharing: MutableState<Boolean>,
        details: MutableState<Boolean>,
        context: Context,
        askingDelete: MutableState<Boolean>,
    ) : this(1, shot, videoState, context, askingDelete, sharing, details)

    // "Copy all" header button for recognized text
    constructor(
        marker: String,
        context: Context,
        clipLabel: String,
        text: State<String?>,
        copied: MutableState<String?>,
        copies: MutableIntState,
    ) : this(2, context, clipLabel, copies, marker, text, copied)

    /**
     * Casts to generic types such as `MutableState<Boolean>` are unchecked because of erasure, so
     * a slot filled with the wrong kind of state fails only later, when its value is used.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // The constructor that takes the launcher sets 0, the one that takes the video state sets
        // 1, and the one that takes the marker sets 2. `else` therefore only ever handles 2.
        when (kind) {
            0 -> {
                val title = stringResource(R.string.gallery_confirm_delete)
                val shot = shot as Shot
                val onDeleted = onDeleted as () -> Unit
                val launcher = confirm as ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
                val errorDelete = errorDelete as String
                val asking = asking as MutableState<Boolean>
                val problem = problem as MutableState<String?>
                // The sheet is closed before the delete is tried, so it hides even when the delete
                // fails. An exception from `Shots.delete` becomes the `errorDelete` message in
                // `problem` and does not escape the click handler.
                val delete: () -> Unit = remember(shot, onDeleted, launcher, errorDelete) {
                    {
                        asking.value = false
                        try {
                            KameraPlusApp.scope.launch { confirmDelete(shot, onDeleted, launcher, errorDelete, problem) }
                        } catch (e: Exception) {
                            problem.value = errorDelete
                        }
                    }
                }
                SheetButton(title, false, delete)
                val cancel = stringResource(R.string.gallery_cancel)
                // This has no keys, so the lambda is built once and keeps the first `asking` state
                // it saw.
                val dismiss: () -> Unit = remember { { asking.value = false } }
                SheetButton(cancel, true, dismiss)
            }
            1 -> {
                val videoState = onDeleted as VideoState?
                val shot = shot as Shot
                val context = confirm as Context
                val sharing = asking as MutableState<Boolean>
                val details = problem as MutableState<Boolean>
                val askingDelete = errorDelete as MutableState<Boolean>
                val detailsLabel = stringResource(R.string.gallery_details)
                // The video is paused before the details show, and a null video state skips the
                // pause.
                val showDetails: () -> Unit = remember(videoState) { GalleryScreenLambda59(videoState, details, 0) }
                TopIcon(Glyph.Info, detailsLabel, Color.Transparent, showDetails)
                val isVideo = shot.video
                // This is computed again only when `isVideo` changes. It checks just this one
                // shot.
                val shareable = remember(isVideo) { queryShareTargets(context, listOf(shot)).isNotEmpty() }
                // Locked shots are never offered for sharing
                if (!Locked.isLocked(shot) && shareable) {
                    val shareLabel = if (isVideo) {
                        stringResource(R.string.gallery_share_video)
                    } else {
                        stringResource(R.string.gallery_share_photo)
                    }
                    // Like the details icon, this pauses playback first and then raises the
                    // `sharing` flag.
                    val share: () -> Unit = remember(videoState, sharing) { GalleryScreenLambda59(videoState, sharing, 1) }
                    TopIcon(Glyph.Share, shareLabel, Color.Transparent, share)
                }
                val deleteLabel = if (isVideo) {
                    stringResource(R.string.gallery_delete_video)
                } else {
                    stringResource(R.string.gallery_delete_photo)
                }
                // This only raises the flag. The delete itself runs later, from the confirmation
                // sheet's delete button.
                val askDelete: () -> Unit = remember { { askingDelete.value = true } }
                TopIcon(Glyph.Trash, deleteLabel, Color.Transparent, askDelete)
            }
            else -> {
                // The button is hidden when the text is null or empty.
                val text = (asking as State<String?>).value
                if (text != null && text.length != 0) {
                    val copied = problem as MutableState<String?>
                    val marker = errorDelete as String
                    // The label shows "copied" only when the shared `copied` state holds this
                    // button's own marker. For example, if `copied` is "A", a button with marker
                    // "A" shows `text_copied` and a button with marker "B" shows `text_copy_all`.
                    val label = stringResource(if (copied.value == marker) R.string.text_copied else R.string.text_copy_all)
                    val context = shot as Context
                    val clipLabel = onDeleted as String
                    val copies = confirm as MutableIntState
                    // `text` is a key, so new recognized text gives a new lambda that copies the
                    // current text and not stale text.
                    val copyAll: () -> Unit = remember(context, clipLabel, marker, text) {
                        {
                            // If no clipboard service is returned, the copy is skipped, but the
                            // button is still marked copied and the counter still goes up.
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText(clipLabel, text))
                            copied.value = marker
                            // This counts every click, including repeated copies of the same text.
                            copies.intValue++
                        }
                    }
                    HeaderButton(label, onClick = copyAll)
                }
            }
        }
    }
}
