/*
 * Chooses the gallery header's buttons from the album being browsed, where a null album means the
 * top level. Each button is wired either to a navigation call or to a flag in caller-owned
 * MutableState. Setting askDelete, reviewOpen or shareFaces only raises a flag; other code acts on
 * it.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

// Header actions of the gallery; which of them show depends on the
// album being browsed.
@Composable
fun galleryContent(
    galleryNav: Nav,
    browsing: String?,
    canImport: Boolean,
    picked: List<Uri>?,
    askDelete: MutableState<Boolean>,
    reviewOpen: MutableState<Boolean>,
    shareFaces: MutableState<Boolean>,
) {
    if (browsing == null && canImport) {
        HeaderButton(
            stringResource(R.string.gallery_import),
            onClick = remember(galleryNav) {
                { galleryNav.toAdd() }
            },
        )
    }
    if (browsing == null) {
        TopIcon(
            glyph = Glyph.Albums,
            description = stringResource(R.string.gallery_albums),
            onClick = remember(galleryNav) {
                { galleryNav.toAlbums() }
            },
        )
    }
    // Editing is offered inside ordinary albums only; the locked and imported albums, and any
    // album whose id starts with folder:, are left out.
    if (browsing != null && browsing != "locked" && browsing != "imported" &&
        !browsing.startsWith("folder:")
    ) {
        HeaderButton(
            stringResource(R.string.gallery_edit),
            onClick = remember {
                { askDelete.value = true }
            },
        )
    }
    // The locked album gets the pin button in place of edit, and it raises the review flag.
    if (browsing == "locked") {
        HeaderButton(
            stringResource(R.string.gallery_pin_button),
            onClick = remember {
                { reviewOpen.value = true }
            },
        )
    }
    // Only offered while something is picked.
    if (picked != null && picked.isNotEmpty()) {
        TopIcon(
            glyph = Glyph.Pencil,
            description = stringResource(R.string.gallery_select_action),
            onClick = remember {
                { shareFaces.value = true }
            },
        )
    }
}
