/*
 * Stand-in for a USB camera (PTP/MTP) under Robolectric: a shadow of android.mtp.MtpDevice that
 * answers from a folder of files (MtpFolder) attached for the device's name.
 */
package app.kompakt.cameraplus.host

import android.media.ExifInterface
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/** A PTP/MTP responder's object store: a folder tree, one storage, handles 1..n in sorted walk order. */
class MtpFolder(val root: File, val storageId: Int = 0x00010001) {
    class Obj(val handle: Int, val parent: Int, val file: File)
    val objects: List<Obj> = ArrayList<Obj>().also { list ->
        fun walk(dir: File, parent: Int) {
            for (f in dir.listFiles().orEmpty().sortedBy { it.name }) {
                list += Obj(list.size + 1, parent, f)
                if (f.isDirectory) walk(f, list.size)
            }
        }
        walk(root, 0)
    }
    fun obj(handle: Int) = objects.getOrNull(handle - 1)

    companion object {
        private val folders = ConcurrentHashMap<String, MtpFolder>()
        fun attach(deviceName: String, folder: MtpFolder) { folders[deviceName] = folder }
        fun of(deviceName: String) = folders[deviceName]
        fun reset() = folders.clear()
    }
}

/**
 * Robolectric has no MtpDevice shadow: every native_* is a stub returning 0/null/false, so open()
 * fails. This shadows the natives (the real Java wrappers, e.g. open()'s context/UserManager check
 * and getObject's argument check, still run) and answers from the [MtpFolder] attached for the
 * UsbDevice's name. importFile(int, ParcelFileDescriptor) is shadowed at the Java level because its
 * native half only gets an int fd, which the JVM can't write to.
 */
@Implements(MtpDevice::class)
class ShadowMtpFolderDevice {
    private var folder: MtpFolder? = null

    private fun obj(handle: Int) = folder?.obj(handle)

    @Implementation protected fun native_open(deviceName: String, fd: Int): Boolean {
        folder = MtpFolder.of(deviceName); return folder != null
    }
    @Implementation protected fun native_close() { folder = null }

    @Implementation protected fun native_get_storage_ids(): IntArray? = folder?.let { intArrayOf(it.storageId) }

    /** parent: 0 = every object in the storage, -1 (0xFFFFFFFF) = root level only, else that folder's children. */
    @Implementation protected fun native_get_object_handles(storageId: Int, format: Int, parent: Int): IntArray? {
        val f = folder ?: return null
        if (storageId != f.storageId && storageId != -1) return null
        if (parent != 0 && parent != -1 && f.obj(parent)?.file?.isDirectory != true) return null
        return f.objects.filter { (parent == 0 || it.parent == maxOf(parent, 0)) && (format == 0 || formatOf(it.file) == format) }
            .map { it.handle }.toIntArray()
    }

    @Implementation protected fun native_get_object_info(handle: Int): MtpObjectInfo? {
        val o = obj(handle) ?: return null
        val b = MtpObjectInfo.Builder().setObjectHandle(handle).setStorageId(folder!!.storageId).setParent(o.parent)
            .setName(o.file.name).setFormat(formatOf(o.file))
            .setDateCreated(o.file.lastModified()).setDateModified(o.file.lastModified())
        if (o.file.isDirectory) b.setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)
        else b.setCompressedSize(minOf(o.file.length(), 0xFFFFFFFFL))
        thumb(o.file)?.let { b.setThumbFormat(MtpConstants.FORMAT_EXIF_JPEG).setThumbCompressedSize(it.size.toLong()) }
        return b.build()
    }

    @Implementation protected fun native_get_thumbnail(handle: Int): ByteArray? = obj(handle)?.file?.let(::thumb)
    @Implementation protected fun importFile(handle: Int, descriptor: ParcelFileDescriptor): Boolean {
        val f = obj(handle)?.file?.takeIf { it.isFile } ?: return false
        return runCatching { FileOutputStream(descriptor.fileDescriptor).let { out -> f.inputStream().use { it.copyTo(out) }; out.flush() } }.isSuccess
    }

    private fun thumb(f: File): ByteArray? =
        if (f.isFile && formatOf(f) == MtpConstants.FORMAT_EXIF_JPEG) runCatching { ExifInterface(f.path).thumbnailBytes }.getOrNull() else null

    private fun formatOf(f: File): Int = if (f.isDirectory) MtpConstants.FORMAT_ASSOCIATION else when (f.extension.lowercase()) {
        "jpg", "jpeg" -> MtpConstants.FORMAT_EXIF_JPEG
        "png" -> MtpConstants.FORMAT_PNG
        "dng" -> MtpConstants.FORMAT_DNG
        "heic", "heif" -> MtpConstants.FORMAT_HEIF
        "mp4" -> MtpConstants.FORMAT_MP4_CONTAINER
        "3gp" -> MtpConstants.FORMAT_3GP_CONTAINER
        else -> MtpConstants.FORMAT_UNDEFINED
    }
}
