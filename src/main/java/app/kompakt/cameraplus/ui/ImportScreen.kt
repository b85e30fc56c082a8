package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

// Placeholder until the import's issue writes this screen: its title, with a back action.
@Composable
fun ImportScreen(nav: Nav?) = Header(stringResource(R.string.gallery_import), { nav?.back() }) {}
