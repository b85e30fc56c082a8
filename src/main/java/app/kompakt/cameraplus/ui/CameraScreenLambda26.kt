/*
 * Starts a still capture into a given file, with a CameraShootTake carrying the timestamp,
 * location, facts, request, texts and states to handle the outcome on the given executor.
 */
package app.kompakt.cameraplus.ui

import android.location.Location
import androidx.camera.core.ImageCapture
import androidx.camera.video.`Recorder$1`
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Request
import java.io.File
import java.util.concurrent.Executor

class CameraScreenLambda26(
    val capture: ImageCapture,
    val file: File,
    val executor: Executor,
    val action: CameraScreenLambda25,
    val state4: MutableState<Any?>,
    val timestamp: Long,
    val location: Location?,
    val facts: StillFacts,
    val request: Request,
    val text9: String,
    val state10: MutableState<Any?>,
    val state11: MutableState<Any?>,
    val state12: MutableState<Any?>,
    val text13: String,
    val text14: String
) : () -> Any? {
    /** Takes the picture into the file and hands the outcome to the shoot callback. */
    override fun invoke(): Any? {
        // takePicture returns at once and the callback runs later on the executor. invoke
        // therefore returns before the file has been written.
        val options = `Recorder$1`(file); capture.takePicture(options, executor, CameraShootTake(action, state4, file, timestamp, location, facts, request, text9, state10, state11, state12, text13, text14)); return Unit
    }
}
