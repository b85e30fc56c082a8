package app.kompakt.cameraplus

import android.net.Uri

// One photo or video: its URI, times, whether it is this app's own, and its folder.
data class Shot(
    val uri: Uri,
    val video: Boolean,
    val taken: Long,
    val modified: Long,
    val mine: Boolean,
    val folder: String?,
)
