/*
 * Handles a failed still capture. It deletes the pending file, shows the not-taken message, clears
 * busy and then calls again.
 */
package app.kompakt.cameraplus.ui

import android.location.Location

import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Request

import java.io.File

private class ShotErrorCallback(
    private val again: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val file: File,
    private val taken: Long,
    private val where: Location?,
    private val facts: StillFacts,
    private val request: Request?,
    private val sayPhotoSaved: String,
    private val review: MutableState<Review?>,
    private val reviewOn: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val sayPhotoNotSaved: String,
    private val sayPhotoNotTaken: String
) {
    fun onError(error: ImageCaptureException) {
        file.delete()
        status.value = sayPhotoNotTaken
        // busy is set to false before again() runs, so again sees busy already cleared.
        busy.value = false
        again()
    }
}
