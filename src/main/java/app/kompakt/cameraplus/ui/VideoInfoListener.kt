/*
 * Sets state.showing on the first rendered video frame and leaves every other info event
 * unhandled.
 */
package app.kompakt.cameraplus.ui

import android.media.MediaPlayer

class VideoInfoListener(private val state: VideoState) : MediaPlayer.OnInfoListener {
    override fun onInfo(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // First frame has been rendered (not just prepared): mark the video as showing.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) state.showing = true
        // Returning false means this listener doesn't claim the event.
        return false
    }
}
