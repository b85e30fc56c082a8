/*
 * Touch listener for the preview. On each finger lift it maps the touch through the view's scale.
 * When a camera is present, it stores the spot, marks the lock as tap-made and calls cameraLock
 * with the shared states.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import app.kompakt.cameraplus.Mode

internal class CameraFocusTouchListener(
    private val camera: MutableState<Camera?>,
    private val focusAt: MutableState<Offset?>,
    private val lockedByTap: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val view: PreviewView,
    private val context: Context,
    private val mode: Mode,
    private val focusLocked: MutableState<Boolean>,
    private val exposureHeld: MutableState<Boolean>,
    private val manual: MutableState<Pair<Long, Int>?>,
    private val lockSpot: MutableState<Offset?>,
    private val live: LiveExposure,
    private val paused: MutableState<Boolean>,
    private val videoLive: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Map the tap through the pinch-zoom scale around the view's pivot.
            val scale = view.scaleX
            // Example: scaleX 2, pivotX 500 and event.x 600 give 500 + 2 × (600 − 500) = 700; at
            // scale 1 the point is unchanged.
            val here = Offset(
                view.pivotX + scale * (event.x - view.pivotX),
                view.pivotY + scale * (event.y - view.pivotY)
            )
            // With no camera yet, the tap changes no state.
            val cam = camera.value
            if (cam != null) {
                // focusAt takes the mapped point, while cameraLock below receives the raw event
                // coordinates.
                focusAt.value = here
                lockedByTap.value = true
                // Lock focus and exposure at the tapped spot.
                cameraLock(
                    lockCount, this.view, context, mode, camera, focusLocked,
                    exposureHeld, manual, lockSpot, live, paused, videoLive, maxIso, event.x, event.y
                ) {}
            }
            // This runs on every lift, camera or not, so the view's click handling and
            // accessibility still see the tap.
            view.performClick()
        }
        // Returning true for every action, ACTION_DOWN included, keeps the later events of the
        // gesture, ACTION_UP among them, coming to this listener.
        return true
    }
}
