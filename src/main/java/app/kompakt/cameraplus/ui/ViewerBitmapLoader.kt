/*
 * Loads the viewer's bitmap on `Dispatchers.Default`. It prefers the first zoom-part supplier and
 * otherwise decodes `shot.uri` with `Thumbs.photo` at 2448.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ViewerBitmapLoader(val zoomed: Boolean, val zoomPart: Array<Function0<Bitmap?>?>, val shot: Shot) {
    // Uses the zoomed part when zoomed, otherwise falls back to loading the photo.
    suspend fun load(): Bitmap? {
        return withContext(Dispatchers.Default) {
            var result: Bitmap? = null
            if (zoomed) {
                // Only index 0 is used. A null supplier or a null bitmap both fall through to the
                // full load.
                result = zoomPart[0]?.invoke()
            }
            if (result == null) {
                result = Thumbs.photo(shot.uri, 2448)
            }
            result
        }
    }
}
