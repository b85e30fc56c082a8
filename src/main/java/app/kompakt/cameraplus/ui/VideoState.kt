/*
 * Holds the state of one opened video: Compose-observable flags and times for the UI, plus a
 * MediaPlayer. load reads the aspect ratio and duration from the file's metadata on the IO
 * dispatcher. play, pause and seek always update the observable state first and only touch the
 * player once prepared is true. A seek made before then is kept in wanted.
 */
package app.kompakt.cameraplus.ui

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Shot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

/** Der Zustand eines geöffneten Videos. */
class VideoState(val shot: Shot) {
    val player = MediaPlayer()
    var aspect: Float? by mutableStateOf(null)
    var durationMs by mutableLongStateOf(0L)
    var positionMs by mutableLongStateOf(0L)
    var playing by mutableStateOf(false)
    var watching by mutableStateOf(false)
    var controls by mutableStateOf(false)
    var seeks by mutableIntStateOf(0)
    /** Zeitpunkt der letzten gedrosselten Sprungstellung. */
    var lastFast = 0L

    var prepared by mutableStateOf(false)
    /** Stellung, die angefahren werden soll, sobald der Player vorbereitet ist. */
    var wanted: Long? = null
    var sourceSet = false
    var showing by mutableStateOf(false)
    var started by mutableStateOf(false)

    suspend fun load() {
        val (a, d) = withContext(Dispatchers.IO) {
            val r = android.media.MediaMetadataRetriever()
            try {
                KameraPlusApp.ctx.contentResolver.openFileDescriptor(shot.uri, "r")?.use {
                    r.setDataSource(it.fileDescriptor)
                }
                val w = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toFloatOrNull() ?: 0f
                val h = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toFloatOrNull() ?: 0f
                val rot = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
                val dur = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                // Die Rotation hängt die Maße um -- das Bild steht aufrecht.
                val ratio = if (w > 0 && h > 0) if (rot % 180 == 0) w / h else h / w else 9f / 16f
                ratio to dur
            } catch (e: Exception) {
                // Any metadata failure yields 9:16 and a zero duration instead of an error.
                9f / 16f to 0L
            } finally {
                // This runs on both success and failure, so the retriever is always released.
                r.release()
            }
        }
        aspect = a
        // A non-zero duration that is already set is kept; only an unknown one is filled in.
        if (durationMs == 0L) durationMs = d
    }

    /**
     * Hält das Video an. Sein Zustand bleibt erhalten: nur das Bild bleibt stehen.
     */
    fun pause() {
        playing = false
        // Player calls are wrapped in runCatching, so a player in a bad state cannot throw out of
        // pause.
        if (prepared) runCatching { if (player.isPlaying) player.pause() }
    }

    /**
     * Startet das Video oder setzt es fort.
     */
    fun play() {
        started = true
        watching = true
        playing = true
        // Before preparation, only the flags change.
        if (prepared) runCatching { player.start() }
    }

    /**
     * Springt zur Stellung `ms`. Mit `exact` genau auf das Bild dort, sonst zum
     * nächsten Schlüsselbild und höchstens alle 100 ms (beim Ziehen).
     */
    fun seek(ms: Long, exact: Boolean) {
        started = true
        seeks++
        val t = ms.coerceIn(0L, durationMs.coerceAtLeast(0L))
        positionMs = t
        if (!prepared) { wanted = t; return }
        val now = android.os.SystemClock.elapsedRealtime()
        // A drag seek within 100 ms of the last one is dropped, for example last at 1000 and now
        // at 1050. positionMs is still updated, so the UI follows.
        if (!exact && now - lastFast < 100) return
        lastFast = now
        runCatching {
            player.seekTo(
                t, if (exact) MediaPlayer.SEEK_CLOSEST else MediaPlayer.SEEK_CLOSEST_SYNC,
            )
        }
    }
}
