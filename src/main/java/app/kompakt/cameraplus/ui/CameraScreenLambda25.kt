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

class CameraScreenLambda25(
    val offset: Offset?,
    val state1: MutableState<Boolean>,
    val ints: IntArray,
    val view: PreviewView,
    val context: Context,
    val mode: Mode,
    val state6: MutableState<Camera?>,
    val state7: MutableState<Boolean>,
    val state8: MutableState<Pair<Long, Int>?>,
    val state9: MutableState<Offset?>,
    val exposure: LiveExposure,
    val state11: MutableState<Boolean>,
    val state12: MutableState<LiveExposure?>,
    val state13: MutableIntState
) : () -> Any? {
    /** Locks at the offset while the lock state is on; yields null when there is no offset. */
    override fun invoke(): Any? {
        // When offset is null the whole block is skipped and invoke returns null rather than Unit.
        return offset?.let {
                    if (state1.value) {
                        // The point's x and y are passed as raw values, with no conversion,
                        // and nothing waits for the lock.
                        cameraLock(ints, view, context, mode, state6, state1, state7, state8, state9, exposure, state11, state12, state13, it.x, it.y) {}
                    }
                    // Unit is returned whenever an offset exists, even if state1 was false and
                    // nothing was locked.
                    Unit
                }
    }
}
