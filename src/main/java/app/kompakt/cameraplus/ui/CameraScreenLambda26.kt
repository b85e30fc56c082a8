/*
 * Starts a still capture into a given file, with a ShotErrorCallback carrying the timestamp,
 * location, facts, request, texts and states to handle the outcome on the given executor.
 */
package app.kompakt.cameraplus.ui

import android.location.Location
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Request
import java.io.File
import java.util.concurrent.Executor

class CameraScreenLambda26(
    val capture: ImageCapture,
    val file: File,
    val executor: Executor,
    val action: CameraScreenLambda25,
    val state4: MutableState<Boolean>,
    val timestamp: Long,
    val location: Location?,
    val facts: StillFacts,
    val request: Request?,
    val text9: String,
    val state10: MutableState<Review?>,
    val state11: MutableState<Boolean>,
    val state12: MutableState<String?>,
    val text13: String,
    val text14: String
) : () -> Any? {
    /** Takes the picture into the file and hands the outcome to the shoot callback. */
    override fun invoke(): Any? {
        // takePicture returns at once and the callback runs later on the executor. invoke
        // therefore returns before the file has been written.
        val options = ImageCapture.OutputFileOptions.Builder(file).build(); capture.takePicture(options, executor, ShotErrorCallback(action, state4, file, timestamp, location, facts, request, text9, state10, state11, state12, text13, text14)); return Unit
    }
}
