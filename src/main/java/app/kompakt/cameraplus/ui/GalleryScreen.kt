package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

// Placeholder until the gallery's issue writes this screen: its title, with a back action.
@Composable
fun GalleryScreen(nav: Nav?, album: String? = null) = Header(stringResource(R.string.gallery_title), { nav?.back() }) {}

/** After [chosen] were deleted: the selection ends and empties, the question closes and the
 *  gallery loads again. */
internal fun galleryScreenDeleted(
    selecting: MutableState<Any?>,
    picked: MutableState<Any?>,
    asking: MutableState<Any?>,
    version: MutableIntState,
    chosen: List<Any?>,
) {
    selecting.value = false
    picked.value = emptySet<Any>()
    asking.value = false
    version.intValue++
}
