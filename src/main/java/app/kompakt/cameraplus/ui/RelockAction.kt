/*
 * Locks the camera at a tapped point while a boolean state allows it, passing the point's
 * coordinates together with the view, mode, exposure and related states to cameraLock.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import app.kompakt.cameraplus.Mode

class RelockAction(
    val spot: Offset?,
    val focusLocked: MutableState<Boolean>,
    val lockCount: IntArray,
    val view: PreviewView,
    val context: Context,
    val mode: Mode,
    val camera: MutableState<Camera?>,
    val exposureHeld: MutableState<Boolean>,
    val manual: MutableState<Pair<Long, Int>?>,
    val lockSpot: MutableState<Offset?>,
    val live: LiveExposure,
    val paused: MutableState<Boolean>,
    val videoLive: MutableState<LiveExposure?>,
    val maxIso: MutableIntState
) : () -> Any? {
    /** Locks at spot while the lock state is on; yields null when there is no spot. */
    override fun invoke(): Any? {
        // When spot is null the whole block is skipped and invoke returns null rather than Unit.
        return spot?.let {
                    if (focusLocked.value) {
                        // The point's x and y are passed as raw values, with no conversion,
                        // and nothing waits for the lock.
                        cameraLock(lockCount, view, context, mode, camera, focusLocked, exposureHeld, manual, lockSpot, live, paused, videoLive, maxIso, it.x, it.y) {}
                    }
                    // Unit is returned whenever a spot exists, even if focusLocked was false and
                    // nothing was locked.
                    Unit
                }
    }
}
