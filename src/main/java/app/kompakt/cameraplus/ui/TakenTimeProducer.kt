/*
 * Fills a produced `Long?` state with the photo's EXIF capture time from `Shots.exifTaken`.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.ProduceStateScope
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Shots

class TakenTimeProducer(val shot: Shot) {
    // Only photos carry an EXIF capture time.
    suspend fun ProduceStateScope<Long?>.load() {
        var result: Long? = null
        if (!shot.video) {
            result = Shots.exifTaken(shot)
        }
        // When no time is found, the state is left at its initial value.
        if (result != null) {
            value = result
        }
    }
}
