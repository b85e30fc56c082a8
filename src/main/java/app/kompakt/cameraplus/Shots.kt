/*
 * The app's photos and videos in the media store. At start the app calls clearOrphans, to drop
 * what an interrupted capture left behind, and redateOwn once, to give its own photos the time
 * their EXIF says they were taken.
 */
package app.kompakt.cameraplus

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object Shots {

    /** Whether the camera steadies video itself; null until a camera has started. */
    val stabilizes = MutableStateFlow<Boolean?>(null)

    private val collections = listOf(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
    )

    /** Ids of this app's rows in [collection] that match [selection], pending ones too. */
    private fun own(collection: Uri, selection: String): List<Long> {
        val args = Bundle().apply {
            putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION,
                "${MediaColumns.OWNER_PACKAGE_NAME}=? AND $selection")
            putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                arrayOf(KameraPlusApp.ctx.packageName))
            putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
        }
        val cursor = KameraPlusApp.ctx.contentResolver.query(collection, arrayOf(MediaColumns._ID), args, null)
            ?: throw IOException("The media store can't be read")
        return cursor.use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
    }

    /** Deletes this app's photos and videos that are still pending: a capture that never finished
     *  leaves them hidden and half written. A collection that can't be read is left alone. */
    fun clearOrphans() {
        val resolver = KameraPlusApp.ctx.contentResolver
        for (collection in collections) runCatching {
            for (id in own(collection, "${MediaColumns.IS_PENDING}=1")) {
                resolver.delete(ContentUris.withAppendedId(collection, id), null, null)
            }
        }
    }

    /** Sets the date taken of each of this app's photos to the time in its EXIF, where that
     *  differs; photos without a readable date keep theirs. Throws when the media store can't be
     *  read, so the caller tries again on the next start. */
    suspend fun redateOwn() = withContext(Dispatchers.IO) {
        val resolver = KameraPlusApp.ctx.contentResolver
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        for (id in own(collection, "${MediaColumns.IS_PENDING}=0")) {
            val uri = ContentUris.withAppendedId(collection, id)
            val taken = runCatching {
                resolver.openInputStream(uri)?.use { Ptp.takenOf(ExifInterface(it)) }
            }.getOrNull() ?: continue
            resolver.update(uri, ContentValues().apply { put(MediaColumns.DATE_TAKEN, taken) },
                "${MediaColumns.DATE_TAKEN} IS NULL OR ${MediaColumns.DATE_TAKEN}<>?", arrayOf(taken.toString()))
        }
    }
}
