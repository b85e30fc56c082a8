/*
 * Deletes a retaken capture by its URI and returns either the deleted row count or the thrown
 * failure.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.net.Uri

internal fun deleteRetake(context: Context, uri: Uri): Result<Int> = runCatching {
    context.contentResolver.delete(uri, null, null)
}
