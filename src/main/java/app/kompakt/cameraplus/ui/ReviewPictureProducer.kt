/*
 * Fills a produceState holder with a review's preview by decoding it on the IO dispatcher and then
 * publishing the result.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReviewPictureProducer(private val review: Review) {

    suspend fun ProduceStateScope<ImageBitmap?>.produce() {

        // decoding is expensive; never on composition. Assigned after withContext returns, so a
        // failed decode writes null over any earlier value.
        value = withContext(Dispatchers.IO) { ReviewPictureLoader(review).load() }
    }
}
