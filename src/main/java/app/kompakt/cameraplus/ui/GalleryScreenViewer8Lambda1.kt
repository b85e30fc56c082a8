/*
 * Calls `load` on the video state; a null state does nothing.
 */
package app.kompakt.cameraplus.ui

class GalleryScreenViewer8Lambda1(private val video: VideoState?) {
    suspend fun run() {
        video?.load()
    }
}
