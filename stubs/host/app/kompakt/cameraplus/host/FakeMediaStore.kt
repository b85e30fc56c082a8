/*
 * Stand-in for the system media store (Robolectric has no MediaProvider behind MediaStore): a small
 * content provider for the "media" authority with the columns and calls the app uses, keeping real
 * rows and files.
 */
package app.kompakt.cameraplus.host

import android.Manifest
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns as C
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

/**
 * A small MediaProvider for authority "media", backed by Robolectric's SQLite and real files under
 * Environment.getExternalStorageDirectory(). Serves content://media/{external,external_primary}/
 * {images/media,video/media,audio/media,file}[/id]: query (String or Bundle args, QUERY_ARG_MATCH_PENDING/
 * TRASHED, LIMIT/OFFSET), insert (relative_path normalised to "X/", allowed primary dirs, unique
 * names, owner_package_name), update (rename/move, IS_PENDING 1->0 rescans the size), delete,
 * openFile, the create_*_request calls behind MediaStore.createDeleteRequest & co., and
 * notifyChange for the same URIs MediaProvider notifies. Rows owned by another package: readable with
 * READ_MEDIA_IMAGES/VIDEO, writes throw RecoverableSecurityException (as on API 30+).
 */
class FakeMediaStore : ContentProvider() {
    class Request(val method: String, val uris: List<Uri>, val values: ContentValues?, val intent: PendingIntent)
    /** Requests made through MediaStore.create*Request, in order; [approve] plays the user's "Allow". */
    val requests = mutableListOf<Request>()
    /** The package the provider treats as its caller (owner of new rows); null = the app. */
    var callerPackage: String? = null
    private lateinit var db: SQLiteDatabase
    private val root: File get() = Environment.getExternalStorageDirectory()
    private val caller get() = callerPackage ?: context!!.packageName

    override fun onCreate(): Boolean {
        // The table lives in an in-memory database, so every row is lost when the provider is
        // built again, whereas MediaProvider keeps its database on disk.
        db = SQLiteDatabase.create(null)
        db.execSQL("""CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,
            title TEXT, relative_path TEXT, volume_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT,
            media_type INTEGER, _size INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,
            width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER DEFAULT 0, owner_package_name TEXT,
            is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0, date_expires INTEGER)""")
        return true
    }

    private class Target(val type: Int?, val id: Long?) { val path get() = PATHS[type] }
    private fun parse(uri: Uri): Target {
        val s = uri.pathSegments
        require(uri.authority == MediaStore.AUTHORITY && s.firstOrNull() in VOLUMES) { "Unknown URL $uri" }
        val type = TYPES.entries.firstOrNull { (_, p) -> s.drop(1).joinToString("/").let { it == p || it.startsWith("$p/") } }
            ?: throw IllegalArgumentException("Unknown URL $uri")
        val id = s.drop(1 + type.value.count { it == '/' } + 1).firstOrNull()?.toLongOrNull()
        return Target(type.key, id)
    }

    /** WHERE for what the caller may see (or, forWrite, change) under [uri]. */
    private fun scope(uri: Uri, forWrite: Boolean, args: Bundle? = null): Pair<String, List<String>> {
        val t = parse(uri); val w = mutableListOf<String>(); val a = mutableListOf<String>()
        t.type?.let { w += "media_type=$it" }
        if (t.id != null) { w += "_id=${t.id}"; w += "(is_pending=0 OR owner_package_name=?)"; a += caller }
        else {
            // Any value but MATCH_INCLUDE hides pending rows, so MATCH_ONLY acts like
            // MATCH_EXCLUDE here, while MediaProvider then returns only the pending rows; the same
            // holds for trashed rows on the next line.
            if (args?.getInt(MediaStore.QUERY_ARG_MATCH_PENDING) != MediaStore.MATCH_INCLUDE) w += "is_pending=0"
            if (args?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED) != MediaStore.MATCH_INCLUDE) w += "is_trashed=0"
        }
        // Only READ_MEDIA_IMAGES and READ_MEDIA_VIDEO open other packages' rows; READ_MEDIA_AUDIO
        // is never checked, so another package's audio stays hidden even though MediaProvider lets
        // holders of that permission read it.
        val readable = listOf(C.MEDIA_TYPE_IMAGE to Manifest.permission.READ_MEDIA_IMAGES, C.MEDIA_TYPE_VIDEO to Manifest.permission.READ_MEDIA_VIDEO)
            .filter { !forWrite && context!!.checkSelfPermission(it.second) == PackageManager.PERMISSION_GRANTED }.map { it.first }
        w += "(owner_package_name=? OR media_type IN (${readable.joinToString()}))"; a += caller
        return w.joinToString(" AND ") to a
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        query(uri, projection, Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection); putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder) }, null)

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        val (w, a) = scope(uri, forWrite = false, queryArgs)
        val sel = queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)
        val sort = queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER) ?: queryArgs?.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)
            ?.joinToString { it + if (queryArgs.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING) " DESC" else "" }
        val limit = queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT) ?: queryArgs?.takeIf { it.containsKey(ContentResolver.QUERY_ARG_LIMIT) }
            ?.let { "${it.getInt(ContentResolver.QUERY_ARG_OFFSET)}, ${it.getInt(ContentResolver.QUERY_ARG_LIMIT)}" }
        return db.query("files", projection, if (sel.isNullOrBlank()) w else "$w AND ($sel)",
            (a + queryArgs?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS).orEmpty()).toTypedArray(),
            null, null, sort ?: "_id", limit)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun getType(uri: Uri): String? = parse(uri).let { t ->
        if (t.id == null) "vnd.android.cursor.dir/" + (t.path ?: "file") else row(t.id, C.MIME_TYPE)?.get(0) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = parse(uri); require(t.id == null) { "Insert into a collection, not $uri" }
        val v = ContentValues(values ?: ContentValues()).apply { remove(C.OWNER_PACKAGE_NAME); remove(C._ID); remove(C.DATA) }
        var name = v.getAsString(C.DISPLAY_NAME) ?: System.currentTimeMillis().toString()
        val mime = v.getAsString(C.MIME_TYPE) ?: MIME[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
        val type = when (mime.substringBefore('/')) { "image" -> C.MEDIA_TYPE_IMAGE; "video" -> C.MEDIA_TYPE_VIDEO; "audio" -> C.MEDIA_TYPE_AUDIO; else -> C.MEDIA_TYPE_NONE }
        require(t.type == null || t.type == type) { "MIME type $mime cannot be inserted into $uri" }
        val rel = relativePath(v.getAsString(C.RELATIVE_PATH), type, uri)
        val dir = File(root, rel).apply { mkdirs() }
        val stem = name.substringBeforeLast('.'); val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var n = 0
        while (File(dir, name).exists()) name = "$stem (${++n})$ext"
        val file = File(dir, name).apply { createNewFile() }
        val now = System.currentTimeMillis() / 1000
        v.put(C.DISPLAY_NAME, name); v.put(C.DATA, file.path); v.put(C.MIME_TYPE, mime); v.put(C.MEDIA_TYPE, type)
        v.put(C.RELATIVE_PATH, rel); v.put(C.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY); v.put(C.OWNER_PACKAGE_NAME, caller)
        if (!v.containsKey(C.TITLE)) v.put(C.TITLE, stem)
        v.put(C.BUCKET_DISPLAY_NAME, rel.trimEnd('/').substringAfterLast('/')); v.put(C.BUCKET_ID, File(root, rel.trimEnd('/')).path.lowercase().hashCode())
        v.put(C.DATE_ADDED, now); v.put(C.DATE_MODIFIED, now)
        if (v.getAsInteger(C.IS_PENDING) == 1) v.put(C.DATE_EXPIRES, now + 7 * 86400)
        val id = db.insertOrThrow("files", null, v)
        notify(ContentResolver.NOTIFY_INSERT, type, id)
        return Uri.parse("content://media/${MediaStore.VOLUME_EXTERNAL_PRIMARY}/${t.path ?: "file"}/$id")
    }

    private fun relativePath(given: String?, type: Int, uri: Uri): String {
        val rel = (given ?: DEFAULT_DIR[type] ?: Environment.DIRECTORY_DOWNLOADS).trim('/') + "/"
        val allowed = ALLOWED[type] ?: ALLOWED.values.flatten().distinct()
        require(rel.substringBefore('/') in allowed) { "Primary directory ${rel.substringBefore('/')} not allowed for $uri; allowed directories are $allowed" }
        return rel
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val v = ContentValues(values ?: return 0).apply { remove(C.OWNER_PACKAGE_NAME); remove(C._ID); remove(C.DATA) }
        return writable(uri, selection, selectionArgs).count { (id, type) ->
            val r = row(id, C.DATA, C.DISPLAY_NAME, C.RELATIVE_PATH)!!
            if (v.containsKey(C.DISPLAY_NAME) || v.containsKey(C.RELATIVE_PATH)) {
                val rel = v.getAsString(C.RELATIVE_PATH)?.let { relativePath(it, type, uri) } ?: r[2]
                val to = File(File(root, rel).apply { mkdirs() }, v.getAsString(C.DISPLAY_NAME) ?: r[1])
                check(File(r[0]).renameTo(to)) { "Can't move ${r[0]} to $to" }
                v.put(C.RELATIVE_PATH, rel); v.put(C.DATA, to.path)
            }
            // Publishing a row only refreshes _size from the file; width, height, duration,
            // datetaken and orientation stay as the caller wrote them, where MediaProvider scans
            // the file on publish and fills them in.
            if (v.getAsInteger(C.IS_PENDING) == 0) { v.putNull(C.DATE_EXPIRES); v.put(C.SIZE, File(v.getAsString(C.DATA) ?: r[0]).length()) }
            v.put(C.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            db.update("files", v, "_id=$id", null).also { if (it > 0) notify(ContentResolver.NOTIFY_UPDATE, type, id) } > 0
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        writable(uri, selection, selectionArgs).count { (id, type) ->
            row(id, C.DATA)?.let { File(it[0]).delete() }
            (db.delete("files", "_id=$id", null) > 0).also { if (it) notify(ContentResolver.NOTIFY_DELETE, type, id) }
        }

    /** Rows the caller may change: an item URI of another package's row throws, a collection skips them. */
    private fun writable(uri: Uri, selection: String?, args: Array<String>?): List<Pair<Long, Int>> {
        val t = parse(uri); val (w, a) = scope(uri, forWrite = false, Bundle().apply { if (t.id != null) putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE) })
        val rows = db.query("files", arrayOf(C._ID, C.MEDIA_TYPE, C.OWNER_PACKAGE_NAME), if (selection.isNullOrBlank()) w else "$w AND ($selection)",
            (a + args.orEmpty()).toTypedArray(), null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getLong(0), c.getInt(1), c.getString(2)) else null }.toList() }
        if (t.id != null && rows.any { it.third != caller } && !systemWrite) throw recoverable(uri)
        return rows.filter { it.third == caller || systemWrite }.map { it.first to it.second }
    }

    private fun recoverable(uri: Uri) = RecoverableSecurityException(SecurityException("$caller has no access to $uri"), "Allow to modify",
        RemoteAction(Icon.createWithResource(context, android.R.drawable.ic_delete), "Allow", "Allow",
            PendingIntent.getActivity(context, 0, Intent(ACTION).putExtra("uri", uri), PendingIntent.FLAG_IMMUTABLE)))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = parse(uri).id ?: throw FileNotFoundException("Not an item: $uri")
        val (w, a) = scope(uri, forWrite = false)
        val r = db.query("files", arrayOf(C.DATA, C.OWNER_PACKAGE_NAME), w, a.toTypedArray(), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) to c.getString(1) else throw FileNotFoundException("No item at $uri") }
        if ('w' in mode && r.second != caller) throw recoverable(uri)
        // date_modified is stamped when a writable descriptor opens, not after it closes, and
        // _size is left as it was, while MediaProvider rescans the file once the write is closed.
        return ParcelFileDescriptor.open(File(r.first), ParcelFileDescriptor.parseMode(mode)).also { if ('w' in mode) db.execSQL("UPDATE files SET date_modified=${System.currentTimeMillis() / 1000} WHERE _id=$id") }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method !in REQUESTS) return super.call(method, arg, extras)
        val clip = extras!!.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java)!!
        val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        uris.forEach { require(parse(it).id != null) { "All requested items must be referenced by specific ID; $it" } }
        val pi = PendingIntent.getActivity(context, requests.size, Intent(ACTION).setClassName(MEDIA_PKG, "$MEDIA_PKG.PermissionActivity")
            .putExtra("method", method).putParcelableArrayListExtra("uris", ArrayList(uris)), PendingIntent.FLAG_IMMUTABLE)
        requests += Request(method, uris, extras.getParcelable(MediaStore.EXTRA_CONTENT_VALUES, ContentValues::class.java), pi)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, pi) }
    }

    private var systemWrite = false
    /** What the system does after the user allows [r]: delete / trash / favourite the items (write requests need no action here). */
    fun approve(r: Request = requests.last()) {
        systemWrite = true
        // A CREATE_WRITE_REQUEST_CALL request matches no branch, so approving it grants nothing:
        // writes to another package's rows still throw, whereas after the user allows such a
        // request MediaProvider lets the app write those items.
        try { for (u in r.uris) when (r.method) {
            MediaStore.CREATE_DELETE_REQUEST_CALL -> delete(u, null, null)
            MediaStore.CREATE_TRASH_REQUEST_CALL, MediaStore.CREATE_FAVORITE_REQUEST_CALL -> update(u, r.values, null, null)
        } } finally { systemWrite = false }
    }

    private fun row(id: Long, vararg cols: String): List<String>? =
        db.query("files", arrayOf(*cols), "_id=$id", null, null, null, null).use { c -> if (c.moveToFirst()) cols.indices.map { c.getString(it) } else null }

    /** MediaProvider notifies the item under both volume names, in its own collection and in "file". */
    private fun notify(flags: Int, type: Int, id: Long) = context!!.contentResolver.notifyChange(
        VOLUMES.flatMap { vol -> listOfNotNull(PATHS[type]?.let { "content://media/$vol/$it/$id" }, "content://media/$vol/file/$id") }.map(Uri::parse), null, flags)

    companion object {
        const val ACTION = "android.provider.action.MEDIA_REQUEST"   // stand-in; the real intent targets MediaProvider's PermissionActivity
        private const val MEDIA_PKG = "com.android.providers.media.module"
        private val VOLUMES = listOf(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        private val TYPES = linkedMapOf(C.MEDIA_TYPE_IMAGE to "images/media", C.MEDIA_TYPE_VIDEO to "video/media", C.MEDIA_TYPE_AUDIO to "audio/media", null to "file")
        private val PATHS: Map<Int?, String> = TYPES.filterKeys { it != null }
        private val REQUESTS = setOf(MediaStore.CREATE_DELETE_REQUEST_CALL, MediaStore.CREATE_WRITE_REQUEST_CALL,
            MediaStore.CREATE_TRASH_REQUEST_CALL, MediaStore.CREATE_FAVORITE_REQUEST_CALL)
        private val DEFAULT_DIR = mapOf(C.MEDIA_TYPE_IMAGE to Environment.DIRECTORY_PICTURES, C.MEDIA_TYPE_VIDEO to Environment.DIRECTORY_MOVIES, C.MEDIA_TYPE_AUDIO to Environment.DIRECTORY_MUSIC)
        private val ALLOWED = mapOf(
            C.MEDIA_TYPE_IMAGE to listOf("DCIM", "Pictures"), C.MEDIA_TYPE_VIDEO to listOf("DCIM", "Movies", "Pictures"),
            C.MEDIA_TYPE_AUDIO to listOf("Alarms", "Audiobooks", "Music", "Notifications", "Podcasts", "Recordings", "Ringtones"),
            C.MEDIA_TYPE_NONE to listOf("Download", "Documents"))
        private val MIME = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "heic" to "image/heic", "webp" to "image/webp",
            "gif" to "image/gif", "dng" to "image/x-adobe-dng", "mp4" to "video/mp4", "mov" to "video/quicktime", "3gp" to "video/3gpp", "mp3" to "audio/mpeg")

        /** Registers it for authority "media" (call before the activity starts; Robolectric resets providers per test). */
        fun install(): FakeMediaStore = Robolectric.buildContentProvider(FakeMediaStore::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY; exported = true }).get()
    }
}
