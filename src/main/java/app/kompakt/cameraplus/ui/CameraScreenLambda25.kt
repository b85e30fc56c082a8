/*
 * Locks the camera at a tapped point while a boolean state allows it, passing the point's
 * coordinates together with the view, mode, exposure and related states to cameraLock.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.geometry.Offset
import app.kompakt.cameraplus.AlbumsLambda0
import app.kompakt.cameraplus.Mode

class CameraScreenLambda25(
    val offset: Offset?,
    val state1: MutableState<Boolean>,
    val ints: IntArray,
    val view: PreviewView,
    val context: Context,
    val mode: Mode,
    val state6: MutableState<Any?>,
    val state7: MutableState<Any?>,
    val state8: MutableState<Any?>,
    val state9: MutableState<Any?>,
    val exposure: LiveExposure,
    val state11: MutableState<Any?>,
    val state12: MutableState<Any?>,
    val state13: ParcelableSnapshotMutableIntState
) : () -> Any? {
    /** Locks at the offset while the lock state is on; yields null when there is no offset. */
    override fun invoke(): Any? {
        // When offset is null the whole block is skipped and invoke returns null rather than Unit.
        return offset?.let {
                    if (state1.value) {
                        // The point's x and y are passed as raw values, with no conversion,
                        // alongside an AlbumsLambda0 built from 10.
                        val ml = 10; cameraLock(ints, view, context, mode, state6, state1, state7, state8, state9, exposure, state11, state12, state13, it.x, it.y, AlbumsLambda0(ml))
                    }
                    // Unit is returned whenever an offset exists, even if state1 was false and
                    // nothing was locked.
                    Unit
                }
    }
}
