/*
 * A capture asked for by another app (CaptureActivity): where the caller wants the media written,
 * if it named a place, and for video the caller's limits (0 means none).
 */
package app.kompakt.cameraplus

import android.net.Uri

sealed class Request {
    abstract val output: Uri?

    class Photo(override val output: Uri?) : Request()

    class Video(override val output: Uri?, val limitMs: Long, val limitBytes: Long) : Request()
}
