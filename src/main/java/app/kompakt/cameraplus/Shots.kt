/*
 * The app's photos and videos in the media store. At start the app calls clearOrphans, to drop
 * what an interrupted capture left behind, and redateOwn once, to give its own photos the time
 * their EXIF says they were taken.
 */
package app.kompakt.cameraplus

import android.content.ContentUris
import android.content.ContentValues
import android.content.IntentSender
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object Shots {

    /** Whether the camera steadies video itself; null until a camera has started. */
    val stabilizes = MutableStateFlow<Boolean?>(null)

    /** The lens of the camera in use, written into the photos; null until a camera has started. */
    @Volatile var lens: Lens? = null

    internal val collections = listOf(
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

    /** The photos and videos in the media store that match [selection] (one `?`, filled by
     *  [argument]), newest first; null selects them all. Throws when the media store can't be read. */
    suspend fun query(selection: String?, argument: String?): List<Shot> = withContext(Dispatchers.IO) {
        val ctx = KameraPlusApp.ctx
        val types = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN " +
            "(${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE},${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
        val cursor = ctx.contentResolver.query(
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL),
            arrayOf(MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaColumns.DATE_TAKEN,
                MediaColumns.DATE_MODIFIED, MediaColumns.OWNER_PACKAGE_NAME, MediaColumns.RELATIVE_PATH),
            if (selection == null) types else "$types AND ($selection)", argument?.let { arrayOf(it) }, null,
        ) ?: throw IOException("The media store can't be read")
        cursor.use { c ->
            List(c.count) {
                c.moveToNext()
                val video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                val modified = c.getLong(3) * 1000
                Shot(
                    uri = ContentUris.withAppendedId(collections[if (video) 1 else 0], c.getLong(0)),
                    video = video,
                    // A shot without a date taken counts from when it was last written.
                    taken = if (c.isNull(2)) modified else c.getLong(2),
                    modified = modified,
                    mine = c.getString(4) == ctx.packageName,
                    folder = c.getString(5),
                )
            }
        }.sortedByDescending { it.taken }
    }

    /** Every photo and video the app may see. */
    suspend fun everything(): List<Shot> = query(null, null)

    /** The time a photo's EXIF says it was taken, or null when it has none or can't be read. */
    suspend fun exifTaken(shot: Shot): Long? = withContext(Dispatchers.IO) {
        runCatching {
            KameraPlusApp.ctx.contentResolver.openInputStream(shot.uri)?.use { Ptp.takenOf(ExifInterface(it)) }
        }.getOrNull()
    }

    suspend fun delete(shot: Shot): IntentSender? = deleteAll(listOf(shot))

    /** Deletes [shots]: locked ones from the vault, the app's own and what it may write at once.
     *  The rest need the owner's consent: the system's delete request for them comes back, and
     *  null when everything is gone already. */
    suspend fun deleteAll(shots: List<Shot>): IntentSender? = withContext(Dispatchers.IO) {
        val resolver = KameraPlusApp.ctx.contentResolver
        Locked.delete(shots.filter(Locked::isLocked))
        val asked = mutableListOf<Uri>()
        for (shot in shots.filterNot(Locked::isLocked)) {
            try {
                resolver.delete(shot.uri, null, null)
            } catch (_: SecurityException) {
                asked += shot.uri
            }
        }
        if (asked.isEmpty()) null else MediaStore.createDeleteRequest(resolver, asked).intentSender
    }

    /** Writes into the photo [file]'s EXIF when it was [taken], where (when known) and the
     *  exposure [facts] and lens it was taken with. */
    suspend fun finish(file: File, taken: Long, where: Location?, facts: Facts?) = withContext(Dispatchers.IO) {
        val exif = ExifInterface(file)
        val date = Date(taken)
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date))
        exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, "%03d".format(taken % 1000))
        exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, SimpleDateFormat("XXX", Locale.US).format(date))
        where?.let { exif.setGpsInfo(it) }
        facts?.exposureNs?.let { exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, (it / 1e9).toString()) }
        facts?.iso?.let { exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, it.toString()) }
        facts?.aperture?.let { exif.setAttribute(ExifInterface.TAG_F_NUMBER, it.toString()) }
        facts?.flashFired?.let { exif.setAttribute(ExifInterface.TAG_FLASH, if (it) "1" else "0") }
        (facts?.focalMm ?: lens?.focalMm)?.let { exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "${(it * 1000).toInt()}/1000") }
        lens?.let { exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, it.equivalentMm.toString()) }
        exif.saveAttributes()
    }

    /** Moves the photo [file] into the media store under DCIM/Camera, dated [taken], and gives its
     *  uri. The row stays pending, hidden, until the whole photo is written. */
    suspend fun keepPhoto(file: File, taken: Long): Uri = withContext(Dispatchers.IO) {
        val resolver = KameraPlusApp.ctx.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, file.name)
            put(MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaColumns.RELATIVE_PATH, "DCIM/Camera")
            put(MediaColumns.DATE_TAKEN, taken)
            put(MediaColumns.IS_PENDING, 1)
        }) ?: throw IOException("The media store took no photo")
        copyTo(uri, file)
        resolver.update(uri, ContentValues().apply { put(MediaColumns.IS_PENDING, 0) }, null, null)
        file.delete()
        uri
    }

    /** Writes the photo [file] into [uri], in place of what it held. */
    fun copyTo(uri: Uri, file: File) {
        val out = KameraPlusApp.ctx.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("$uri can't be written")
        out.use { o -> file.inputStream().use { it.copyTo(o) } }
    }
}
