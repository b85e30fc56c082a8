/*
 * A runnable that starts focus and metering on the camera and, when that future completes, gives
 * handler, delay and the finishing callback to a listener that runs on executor.
 */
package app.kompakt.cameraplus.ui

import android.os.Handler
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import java.util.concurrent.Executor

// Starts focus and metering and passes its completion on to the given handler.
class FocusStart(
    val camera: Camera,
    val action: FocusMeteringAction,
    val executor: Executor,
    val handler: Handler,
    val delay: Long,
    val lambda: FocusFinish,
) : Runnable {
    override fun run() {
        camera.cameraControl.startFocusAndMetering(action).addListener(
            DelayedRunnable(handler, delay, lambda),
            executor,
        )
    }
}
