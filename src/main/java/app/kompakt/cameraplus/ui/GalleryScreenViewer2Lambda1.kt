/*
 * If a problem message is shown when this runs, it waits two seconds and then clears it; a null
 * message returns at once.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears a shown problem message after two seconds.
class GalleryScreenViewer2Lambda1(private val problem: MutableState<String?>) {
    suspend fun run() {
        if (problem.value != null) {
            delay(2000L)
            problem.value = null
        }
    }
}
