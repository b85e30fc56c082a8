/*
 * Restarts CameraScreen with the same captured arguments. Both classId branches do the same.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import app.kompakt.cameraplus.CaptureActivity
import app.kompakt.cameraplus.Request

/**
 * Calls CameraScreen again with the captured arguments.
 */
class CameraScreenLambda4(
    val nav: Nav?,
    val request: Request?,
    val onDone: (CaptureActivity.Result) -> Unit,
    val changed: Int,
    val defaults: Int,
    val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                CameraScreen(nav, request, onDone)
            }

            else -> {
                CameraScreen(nav, request, onDone)
            }
        }
    }
}
