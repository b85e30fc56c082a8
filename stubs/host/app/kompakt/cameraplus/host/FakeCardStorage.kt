/*
 * Stand-in for the system's external storage documents provider
 * (com.android.externalstorage.documents) for an SD card: it serves a folder as the card volume
 * [uuid], so that the folder picker's tree uris can be listed and read.
 */
package app.kompakt.cameraplus.host

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import java.io.File

class FakeCardStorage : DocumentsProvider() {
    override fun onCreate() = true

    // Document ids as the system gives them: "<uuid>:<path in the volume>".
    private fun fileOf(id: String) = File(root, id.substringAfter(':'))

    private fun rows(projection: Array<String>?, files: List<File>): Cursor =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            for (f in files) newRow().add(Document.COLUMN_DOCUMENT_ID, "$uuid:" + f.relativeTo(root).path)
                .add(Document.COLUMN_DISPLAY_NAME, f.name).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
        }

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))
    override fun queryDocument(id: String, projection: Array<String>?) = rows(projection, listOf(fileOf(id)))
    override fun queryChildDocuments(parent: String, projection: Array<String>?, sortOrder: String?) =
        rows(projection, fileOf(parent).listFiles().orEmpty().sortedBy { it.name })
    override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode))
    override fun isChildDocument(parent: String, id: String) = id.startsWith(parent)

    companion object {
        lateinit var root: File
        lateinit var uuid: String

        /** Puts the folder [card] in as the SD card [id]. */
        fun install(card: File, id: String) {
            root = card; uuid = id
            Robolectric.buildContentProvider(FakeCardStorage::class.java).create(ProviderInfo().apply {
                authority = "com.android.externalstorage.documents"; exported = true; grantUriPermissions = true
                readPermission = "android.permission.MANAGE_DOCUMENTS"; writePermission = readPermission
            })
        }
    }
}
