package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.CaptureActivity
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.R

// Placeholder until the camera screen's issue writes this screen: its title, with a back action.
@Composable
fun CameraScreen(nav: Nav? = null, request: Request? = null, onDone: (CaptureActivity.Result) -> Unit = {}) = Header(stringResource(R.string.app_name), { nav?.back() }) {}
