/*
 * Handles the outcome of a still capture. A saved one is finished through ShotSuccessCallback; a
 * failed one deletes the pending file and shows the not-taken message. Either way busy is cleared
 * and then again is called.
 */
package app.kompakt.cameraplus.ui

import android.location.Location

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Request

import java.io.File
import kotlinx.coroutines.launch

internal class ShotSavedCallback(
    private val again: () -> Any?,
    private val busy: MutableState<Boolean>,
    private val file: File,
    private val taken: Long,
    private val where: Location?,
    private val facts: StillFacts,
    private val request: Request?,
    private val sayPhotoSaved: String,
    private val review: MutableState<Review?>,
    private val reviewOn: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val sayPhotoNotSaved: String,
    private val sayPhotoNotTaken: String
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        KameraPlusApp.scope.launch {
            ShotSuccessCallback(file, taken, where, facts, request, sayPhotoSaved, review, reviewOn, status, sayPhotoNotSaved)
            busy.value = false
            again()
        }
    }

    override fun onError(error: ImageCaptureException) {
        file.delete()
        status.value = sayPhotoNotTaken
        // busy is set to false before again() runs, so again sees busy already cleared.
        busy.value = false
        again()
    }
}
