/*
 * Lists and reads the stills and videos on a memory card in a USB mass-storage reader. find takes
 * the first reader with permission, opens it through UsbDisk, mounts its partitions with CardFs,
 * walks them for wanted files and caches the result under that device's id. Every later uri is
 * resolved by its index into that cache, so find must run before any read. sizeOf, readAt, stream
 * and the MediaDataSource all go through the synchronized fileOf, so they share the one open disk,
 * and a close or a new card makes old uris resolve to nothing.
 */
package app.kompakt.cameraplus

import android.graphics.Bitmap
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.InputStream

/** Reads photos straight off a memory card in a USB card reader. Each file
 *  is addressed as `usbcard://<device>/<index>` and its bytes are read off
 *  the card only when something asks for them. */
object CardReader {

    /** Whether a reader that permission was granted for still could not be
     *  opened or mounted, so the caller can say so rather than let an empty
     *  grid pass for an empty card. */
    @Volatile var failed = false

    /**
     * Set together in find and cleared together in close; files and listed share indexes, so the
     * index in a uri picks the same file in both.
     */
    private var disk: UsbDisk? = null
    private var openId = -1
    private var files: List<Pair<CardFs, CardFs.Entry>> = emptyList()
    private var listed: List<Import.Found>? = null

    /**
     * Looked up again on every access.
     */
    private val usb: UsbManager? get() = KameraPlusApp.ctx.getSystemService(UsbManager::class.java)

    /**
     * A device counts as a reader when any one of its interfaces is of the mass-storage class.
     */
    private fun readers(): List<UsbDevice> =
        usb?.deviceList?.values?.filter { d ->
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE }
        } ?: emptyList()

    /** A reader plugged in that Android has not yet granted permission for. */
    fun waiting(): UsbDevice? = readers().firstOrNull { usb?.hasPermission(it) != true }

    /** Find the card's stills and videos. Null when no reader with
     *  permission is plugged in, and null with [failed] set when the card
     *  could not be opened or mounted.
     *
     *  @param known name and size of the files already imported. */
    @Synchronized
    fun find(known: HashSet<Pair<String, Long>>): List<Import.Found>? {
        val d = readers().firstOrNull { usb?.hasPermission(it) == true }
        // With no permitted reader, any disk still open is closed, and failed is cleared because
        // nothing failed to open.
        if (d == null) { close(); failed = false; return null }
        // The same reader is still open, so the cached list is reused and only done is worked out
        // again; a file imported since the last call now comes back with done set.
        if (d.deviceId == openId) listed?.let { list ->
            return list.map { f ->
                f.copy(done = (f.name to f.size) in known)
            }
        }
        // Closing first releases the old disk and stops the old card's uris from resolving before
        // a new one opens.
        close()
        val t0 = System.currentTimeMillis()
        // An exception while opening counts the same as null and marks the reader failed.
        val con = runCatching { usb?.let { UsbDisk.open(it, d) } }.getOrNull()
        Log.i(TAG, "card reader opened in ${System.currentTimeMillis() - t0} ms: ${con != null}")
        if (con == null) { failed = true; return null }
        val parts = runCatching { CardFs.mount(con) }.getOrDefault(emptyList())
        // The connection is closed here because it is not yet stored in disk, where close would
        // reach it.
        if (parts.isEmpty()) { con.close(); failed = true; return null }
        disk = con
        openId = d.deviceId
        // Passing t0 counts the time spent opening against the walk's 90 second budget.
        val found = walk(parts, t0)
        // The mimeOf result is non-null because walk keeps only names for which it is.
        listed = found.mapIndexed { i, (_, e) ->
            val mime = Import.mimeOf(e.name)!!
            // usbcard://<device>/<index>
            val shot = Shot(Uri.parse("usbcard://${d.deviceId}/$i"), mime.startsWith("video/"), e.modified, e.modified, false, null)
            Import.Found(shot, e.name, e.size, mime, (e.name to e.size) in known)
        }
        files = found
        Log.i(TAG, "card read in ${System.currentTimeMillis() - t0} ms: ${listed!!.size} files")
        failed = false
        return listed
    }

    /** Every wanted file on the given partitions, stopping once too many
     *  files or directories were seen, too many directories failed to
     *  read, or too much time has passed since [t0]. */
    internal fun walk(
        parts: List<CardFs>,
        t0: Long,
        now: () -> Long = System::currentTimeMillis,
        wanted: (String) -> Boolean = { Import.mimeOf(it) != null },
    ): List<Pair<CardFs, CardFs.Entry>> {
        fun spent() = now() - t0
        val found = ArrayList<Pair<CardFs, CardFs.Entry>>()
        var seen = 0
        var unreadable = 0
        // The file test is strict, so up to MAX_FILES + 1 entries can come back; the third
        // directory that will not list ends the scan.
        fun enough() = found.size > MAX_FILES || seen > MAX_DIRS ||
            unreadable >= GIVE_UP_AFTER || spent() > 90_000
        fun visit(fs: CardFs, dir: CardFs.Entry, depth: Int, done: HashSet<Long>) {
            // done holds the cluster of each directory entered, so a directory reached twice is
            // listed once; the root is depth 0, and depths up to 7 are entered.
            if (depth > MAX_DEPTH || enough() || !done.add(dir.cluster)) return
            seen++
            // A directory that will not read loses this subtree and not the
            // scan - but enough of them end the scan.
            val children = runCatching { fs.list(dir) }.getOrElse { unreadable++; emptyList() }
            for (e in children) {
                // Checked for every entry, so one huge directory can also stop the scan partway
                // through.
                if (enough()) return
                if (e.name.startsWith(".")) continue
                if (e.dir) {
                    // Skipped only at the root of a partition.
                    if (depth == 0 && e.name.equals("System Volume Information", ignoreCase = true)) continue
                    visit(fs, e, depth + 1, done)
                } else if (wanted(e.name)) found += fs to e
            }
        }
        // Each partition gets a fresh set because cluster numbers only mean something within one
        // filesystem.
        for (fs in parts) visit(fs, fs.root, 0, hashSetOf())
        return found
    }

    @Synchronized
    fun close() {
        // An error while closing is dropped so that the state below is always reset.
        runCatching { disk?.close() }
        disk = null; openId = -1; files = emptyList(); listed = null
    }

    /** `usbcard://<device>/<index>` back to one file. A different card
     *  refuses here rather than reading somebody else's bytes. */
    private fun fileOf(uri: Uri): Pair<CardFs, CardFs.Entry>? {
        // A different reader has a different device id, so its uris fail here; while nothing is
        // open, files is empty and no index matches.
        if (uri.host?.toIntOrNull() != openId) return null
        val i = uri.lastPathSegment?.toIntOrNull() ?: return null
        return files.getOrNull(i)
    }

    @Synchronized
    fun sizeOf(uri: Uri): Long = fileOf(uri)?.second?.size ?: -1L

    /**
     * Returns -1 for a uri that no longer resolves; holding the lock keeps close or find from
     * swapping the disk mid-read.
     */
    fun readAt(uri: Uri, pos: Long, buf: ByteArray, off: Int, len: Int): Int {
        synchronized(this) {
            val (fs, e) = fileOf(uri) ?: return -1
            return fs.readAt(e, pos, buf, off, len)
        }
    }

    /** What the grid draws for a file on the card: a photo is decoded from
     *  the card's bytes, a video shows one frame or, when none decodes, a
     *  label with its resolution. */
    fun thumbnail(uri: Uri, px: Int, video: Boolean): Bitmap? {
        if (!video) return Thumbs.photoFrom(px) { stream(uri) }
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(source(uri))
            // The frame is asked for within a 2 * px square; returning from inside try still runs
            // finally, which releases the retriever.
            r.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 2 * px, 2 * px)?.let { return it }
            val mw = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val mh = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            val longest = maxOf(mw, mh)
            // 4K from 3800 pixels on the long side, otherwise the short side as "p"
            val label = when {
                longest >= 3800 -> KameraPlusApp.ctx.getString(R.string.import_tile_4k_video)
                longest > 0 -> KameraPlusApp.ctx.getString(R.string.import_tile_p_video, minOf(mw, mh))
                else -> KameraPlusApp.ctx.getString(R.string.import_tile_video)
            }
            Thumbs.words(px, label)
        } finally { r.release() }
    }

    private fun source(uri: Uri) = object : MediaDataSource() {
        override fun getSize() = sizeOf(uri)
        override fun readAt(pos: Long, buffer: ByteArray, off: Int, len: Int) =
            if (len == 0) 0 else this@CardReader.readAt(uri, pos, buffer, off, len)
        override fun close() {}
    }

    /** A file on the card as a stream, read through [readAt]. */
    fun stream(uri: Uri): InputStream = object : InputStream() {
        // Each stream keeps its own position, while reads go to the shared open disk.
        private var pos = 0L
        private val one = ByteArray(1)

        // Masking keeps a 0xFF byte as 255 so it is not taken for -1, the end of stream.
        override fun read(): Int = if (read(one, 0, 1) > 0) one[0].toInt() and 0xFF else -1

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            val n = CardReader.readAt(uri, pos, b, off, len)
            // Zero or -1 from the card ends the stream.
            if (n <= 0) return -1
            pos += n
            return n
        }

        override fun skip(n: Long): Long {
            // For a 100-byte file at pos 90, skip(50) moves 10; an unresolved uri has size -1, so
            // nothing can be skipped.
            val left = (CardReader.sizeOf(uri) - pos).coerceAtLeast(0)
            val done = n.coerceIn(0, left)
            pos += done
            return done
        }
    }

    /**
     * Limits used by walk's enough and by the depth check in visit.
     */
    private const val MAX_FILES = 20_000
    private const val MAX_DIRS = 5_000
    private const val MAX_DEPTH = 7
    private const val GIVE_UP_AFTER = 3
    private const val TAG = "KameraPlus"
}
