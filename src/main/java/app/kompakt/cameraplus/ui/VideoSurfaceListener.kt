/*
 * Attaches the player to the TextureView's surface every time one becomes available. Only on the
 * first call does it set the shot's URI as data source, install the prepared, completion, error,
 * info and seek listeners, and start asynchronous preparation. The sourceSet flag on the shared
 * VideoState keeps later surfaces from preparing the player again.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.MutableState

/**
 * Setzt den Player auf die verfügbare Surface und bereitet die Quelle beim ersten Mal vor.
 */
internal class VideoSurfaceListener(
    private val state: VideoState,
    private val context: Context,
    private val failedState: MutableState<() -> Unit>
) : TextureView.SurfaceTextureListener {
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val player = state.player
        // Any exception thrown while attaching or setting up runs the current callback held in
        // failedState instead of propagating.
        runCatching {
            player.setSurface(Surface(texture).also { surface = it })
            if (!state.sourceSet) {
                // The flag is set before setDataSource, so it stays true even if that call throws.
                state.sourceSet = true
                player.setDataSource(context, state.shot.uri)
                player.setOnPreparedListener(VideoPreparedListener(state))
                player.setOnCompletionListener(VideoCompletionListener(state))
                player.setOnErrorListener(VideoErrorListener(state, failedState))
                player.setOnInfoListener(VideoInfoListener(state))
                player.setOnSeekCompleteListener {
                    if (!state.showing) state.showing = true
                }
                player.prepareAsync()
            }
        }.onFailure { failedState.value() }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the Surface made on it
     * is released here.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true.also { surface?.release() }
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
