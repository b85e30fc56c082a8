/*
 * Completes a successfully saved still. Shots.finish records the capture time, location and last
 * facts. With a request, the raw file goes straight to review. Otherwise the photo is kept and the
 * user is told it was saved.
 */
package app.kompakt.cameraplus.ui

import android.location.Location

import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Shots

import java.io.File

internal object ShotSuccessCallback {
    suspend operator fun invoke(
        file: File, taken: Long, where: Location?,
        facts: StillFacts, request: Request?,
        sayPhotoSaved: String, review: MutableState<Review?>,
        reviewOn: MutableState<Boolean>, status: MutableState<String?>,
        sayPhotoNotSaved: String
    ) {
        try {
            Shots.finish(file, taken, where, facts.last)

            // With a request, review gets the file itself and no status message is set.
            if (request != null) {
                review.value = Review(file, taken, false, null)
            } else {
                // Without a request, the photo is stored by Shots.keepPhoto, and review shows its
                // uri only when reviewOn is true.
                val uri = Shots.keepPhoto(file, taken)
                if (reviewOn.value) {
                    review.value = Review(null, taken, false, uri)
                }
                status.value = sayPhotoSaved
            }
        } catch (e: Throwable) {
            file.delete()
            status.value = sayPhotoNotSaved
        }
    }
}
