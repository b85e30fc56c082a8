/*
 * Decodes a preview for a Review and returns it as a Compose ImageBitmap, or null. A video review
 * gives a frame from its start, and a photo review gives a thumbnail.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Thumbs

internal class ReviewPictureLoader(private val review: Review) {

    /**
     * runCatching turns any decoding exception into null. A video review with no uri, or a frame
     * that comes back null, also ends as null.
     */
    fun load(): ImageBitmap? =

        runCatching<Bitmap?> {

            if (review.video)
                // one retriever per call, released even when decoding fails
                review.uri?.let {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(KameraPlusApp.ctx, it)
                        // Takes the sync frame nearest time zero, scaled to fit within 1200 by
                        // 1200, while photos pass 1000 to Thumbs.photo.
                        mmr.getScaledFrameAtTime(
                            0L,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            1200, 1200
                        )
                    } finally { mmr.release() }
                }

            else
                // capped thumbnail from Thumbs; falls back to the file
                // when the review has no uri
                Thumbs.photo(
                    review.uri ?: Uri.fromFile(review.file), 1000)
        }

        .getOrNull()
        ?.asImageBitmap()
}
