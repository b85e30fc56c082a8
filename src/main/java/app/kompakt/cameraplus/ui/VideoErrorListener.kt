/*
 * On a player error, marks playback stopped and calls whatever callback onError currently holds,
 * read at the moment of the error.
 */
package app.kompakt.cameraplus.ui

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

class VideoErrorListener(
    private val state: VideoState,
    private val onError: MutableState<() -> Unit>,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        state.playing = false
        onError.value()
        return true // handled — no completion callback follows
    }
}
