/*
 * Shows three sheet buttons for an album: rename, delete and cancel. Every button first sets
 * editing to false, so the sheet closes whichever one is tapped.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.kompakt.cameraplus.R

@Suppress("UNCHECKED_CAST")
@Composable
internal fun AlbumActionsSheet(
    album: String,
    nav: Nav,
    editing: MutableState<Boolean>,
    renaming: MutableState<Boolean>
) {
    // Rename hands off to the rename flow by setting renaming to true as the sheet closes.
    SheetButton(stringResource(R.string.gallery_rename), cancel = false, onClick = { editing.value = false; renaming.value = true })
    // Closes the sheet, deletes the album and leaves its screen.
    SheetButton(stringResource(R.string.gallery_delete_album), cancel = false, onClick = {
        CameraScreenLambda29(album, nav, editing as MutableState<Any?>, 5)()
    })
    SheetButton(stringResource(R.string.gallery_cancel), cancel = true, onClick = { editing.value = false })
}
