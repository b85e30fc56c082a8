/*
 * When the player becomes ready, marks state prepared, records the duration, applies any pending
 * seek, and starts playback if it was already requested.
 */
package app.kompakt.cameraplus.ui

import android.media.MediaPlayer

class VideoPreparedListener(private val state: VideoState) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        state.prepared = true
        // A duration of zero or below leaves durationMs unchanged.
        state.player.duration.takeIf { it > 0 }?.let { state.durationMs = it.toLong() }
        // A seek requested before the player was prepared lands now.
        state.wanted?.let { target ->
            runCatching { state.player.seekTo(target.toLong(), MediaPlayer.SEEK_CLOSEST) }
        }
        // Cleared so a pending seek lands only once.
        state.wanted = null
        // If playback was already requested, start now.
        if (state.playing) runCatching { state.player.start() }
    }
}
