/*
 * Restarts CameraScreen with the same captured arguments, as a two-argument lambda that takes the
 * composer. Both classId branches do the same, and the flags argument is only cast.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import app.kompakt.cameraplus.Request

/**
 * Calls CameraScreen again with the captured arguments and updated change flags.
 */
class CameraScreenLambda4(
    val nav: Nav,
    val request: Request,
    val r: (Int) -> Unit,
    val changed: Int,
    val defaults: Int,
    val classId: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        flags as Int
        when (classId) {
            0 -> {
                composer as ComposerImpl
                val updateChangedFlags =
                    AnchoredGroupPath.updateChangedFlags(changed or 1)
                CameraScreen(nav, request, r, composer, updateChangedFlags, defaults)
                return Unit
            }

            else -> {
                composer as ComposerImpl
                val updateChangedFlags =
                    AnchoredGroupPath.updateChangedFlags(changed or 1)
                CameraScreen(nav, request, r, composer, updateChangedFlags, defaults)
                return Unit
            }
        }
    }
}
