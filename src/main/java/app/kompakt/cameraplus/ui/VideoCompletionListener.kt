/*
 * When a clip ends, stops playback, hides the controls, and rewinds both the shown position and
 * the player to 0.
 */
package app.kompakt.cameraplus.ui

import android.media.MediaPlayer

class VideoCompletionListener(private val state: VideoState) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        state.playing = false
        state.watching = false
        state.controls = false
        state.positionMs = 0L
        runCatching { state.player.seekTo(0L, MediaPlayer.SEEK_CLOSEST) }
    }
}
