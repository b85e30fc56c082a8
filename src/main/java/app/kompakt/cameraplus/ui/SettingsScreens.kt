package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

// Placeholders until the settings issue writes these screens: each title, with a back action.
@Composable
fun SettingsScreen(nav: Nav) = Header(stringResource(R.string.camera_settings), { nav.back() }) {}

@Composable
fun VideoScreen(nav: Nav) = Header(stringResource(R.string.camera_settings), { nav.back() }) {}

@Composable
fun AboutScreen(nav: Nav) = Header(stringResource(R.string.settings_about), { nav.back() }) {}

@Composable
fun CoffeeScreen(nav: Nav) = Header(stringResource(R.string.settings_coffee), { nav.back() }) {}

@Composable
fun DocScreen(doc: Document, nav: Nav) = Header(stringResource(doc.header), { nav.back() }) {}
