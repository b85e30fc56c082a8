/*
 * Playback is checked only once, at the start, so pausing during the wait still hides the
 * controls.
 */
package app.kompakt.cameraplus.ui

import kotlinx.coroutines.delay

// Hides the playback controls five seconds after they show while playing.
class WatchControlsTimeout(val state: VideoState) {
    suspend fun run() {
        if (state.playing) {
            delay(5000L)
            state.controls = false
        }
    }
}
