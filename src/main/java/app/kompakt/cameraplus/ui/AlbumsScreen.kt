package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

// Placeholder until the albums' issue writes this screen: its title, with a back action.
@Composable
fun AlbumsScreen(nav: Nav?) = Header(stringResource(R.string.gallery_albums), { nav?.back() }) {}
