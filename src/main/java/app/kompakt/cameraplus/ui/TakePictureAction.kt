/*
 * Starts a still capture into a given file, with a ShotSavedCallback carrying the timestamp,
 * location, facts, request, texts and states to handle the outcome on the given executor.
 */
package app.kompakt.cameraplus.ui

import android.location.Location
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import app.kompakt.cameraplus.Request
import java.io.File
import java.util.concurrent.Executor

class TakePictureAction(
    val capture: ImageCapture,
    val file: File,
    val executor: Executor,
    val relock: RelockAction,
    val busy: MutableState<Boolean>,
    val taken: Long,
    val where: Location?,
    val facts: StillFacts,
    val request: Request?,
    val sayPhotoSaved: String,
    val review: MutableState<Review?>,
    val reviewOn: MutableState<Boolean>,
    val status: MutableState<String?>,
    val sayPhotoNotSaved: String,
    val sayPhotoNotTaken: String
) : () -> Any? {
    /** Takes the picture into the file and hands the outcome to the shoot callback. */
    override fun invoke(): Any? {
        // takePicture returns at once and the callback runs later on the executor. invoke
        // therefore returns before the file has been written.
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), executor, ShotSavedCallback(relock, busy, file,
            taken, where, facts, request, sayPhotoSaved, review, reviewOn, status, sayPhotoNotSaved, sayPhotoNotTaken))
        return Unit
    }
}
