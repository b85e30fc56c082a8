/*
 * Toggles video playback, pausing when the captured playing flag is true, otherwise playing.
 */
package app.kompakt.cameraplus.ui

internal class PlayPauseToggle(
  private val playing: Boolean,
  private val videoState: VideoState
) : Function0<Unit> {
  override fun invoke(): Unit {
    if (playing) videoState.pause() else videoState.play()
  }
}
