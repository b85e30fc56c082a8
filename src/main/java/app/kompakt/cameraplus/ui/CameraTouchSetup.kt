/*
 * Wires a CameraFocusTouchListener onto the preview view and gives it the camera holder, the focus,
 * exposure, pause and video flags, the lock counter, the lock spot and the ISO ceiling that this
 * class was built with. Touches on the preview then act on the same state holders that the rest of
 * the screen reads.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import app.kompakt.cameraplus.Mode

class CameraTouchSetup(
    private val view: PreviewView,
    private val camera: MutableState<Camera?>,
    private val focusAt: MutableState<Offset?>,
    private val lockedByTap: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val context: Context,
    private val mode: Mode,
    private val focusLocked: MutableState<Boolean>,
    private val exposureHeld: MutableState<Boolean>,
    private val manual: MutableState<Pair<Long, Int>?>,
    private val lockSpot: MutableState<Offset?>,
    private val live: LiveExposure,
    private val paused: MutableState<Boolean>,
    private val videoLive: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
) {
    fun setUp() {
        // setOnTouchListener replaces any listener the view already had, so calling setUp again
        // swaps in a fresh listener built from the same holders.
        view.setOnTouchListener(
            CameraFocusTouchListener(
                camera, focusAt, lockedByTap, lockCount, view, context, mode, focusLocked,
                exposureHeld, manual, lockSpot, live, paused, videoLive, maxIso,
            ),
        )
    }
}
