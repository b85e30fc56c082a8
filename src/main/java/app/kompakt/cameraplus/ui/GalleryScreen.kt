package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

// Placeholder until the gallery's issue writes this screen: its title, with a back action.
@Composable
fun GalleryScreen(nav: Nav?, album: String? = null) = Header(stringResource(R.string.gallery_title), { nav?.back() }) {}
