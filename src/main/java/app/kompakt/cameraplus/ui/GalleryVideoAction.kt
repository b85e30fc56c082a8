/*
 * An accessibility action on a video in the viewer (PagingSemantics #3): kind 3 goes ten seconds
 * back, kind 4 ten seconds on.
 */
package app.kompakt.cameraplus.ui

class GalleryVideoAction(private val video: VideoState, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        video.seek(video.positionMs + if (kind == 3) -10_000L else 10_000L, true)
        return true
    }
}
