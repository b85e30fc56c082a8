/*
 * Drives MainActivity's import screen end to end under Robolectric, with card images, a PTP camera
 * folder and an SD card behind fake USB, MTP and media store hosts. Each test opens the activity
 * with an intent and advances the main looper until the semantics tree shows the expected texts.
 * It then taps nodes through their OnClick actions and checks what landed in the media store's
 * import folder and in the imported album. Setup installs the fake media store and empties the
 * albums, and teardown destroys the activity, lets pending loads land, then closes the readers and
 * resets every fake.
 */
package app.kompakt.cameraplus

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import app.kompakt.cameraplus.host.FakeCardStorage
import app.kompakt.cameraplus.host.FakeMediaStore
import app.kompakt.cameraplus.host.MtpFolder
import app.kompakt.cameraplus.host.ShadowMtpFolderDevice
import app.kompakt.cameraplus.host.ShadowUsbDeviceIds
import app.kompakt.cameraplus.host.ShadowUsbHostConnection
import app.kompakt.cameraplus.host.ShadowUsbHostManager
import app.kompakt.cameraplus.host.UsbFunction
import app.kompakt.cameraplus.host.UsbHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The import screen as the app opens it, over the USB card reader, the USB camera and the media
 *  store stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbHostManager::class, ShadowUsbHostConnection::class, ShadowUsbDeviceIds::class, ShadowMtpFolderDevice::class])
class ImportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    /**
     * Saving an empty list starts each test with no albums, so the imported album can only hold
     * this test's files.
     */
    @Before fun store() { FakeMediaStore.install(); Albums.save(emptyList()) }

    @After fun unplug() {
        // A background load that ends after the test would leave Compose's main dispatcher waiting
        // on a message the next test never runs: the looper is idled until such loads have landed.
        controller?.pause()?.stop()?.destroy(); repeat(20) { idle(); Thread.sleep(10) }
        // grantOnRequest goes back to true because the denied-permission test turns it off.
        CardReader.close(); Ptp.close(); UsbHost.reset(); MtpFolder.reset(); ShadowUsbHostManager.grantOnRequest = true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(action: String) {
        // setup() carries the activity through creation to resumed before the looper is idled.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(action).setClassName(app, MainActivity::class.java.name)).setup()
        idle()
    }

    /** The screen's nodes, each with the texts merged into it. */
    private fun nodes(): List<SemanticsNode> {
        // Searches depth first for the first view that is a Compose root, so that its semantics
        // owner can be walked.
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // Collects a node and all its descendants in pre-order.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return all(root(controller!!.get().window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }
    /**
     * Both text and content descriptions count, so a label given either way is found.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    private fun texts() = nodes().flatMap { it.texts() }

    private fun until(what: String, ok: () -> Boolean) {
        // Polls up to 1000 times, each time advancing the looper clock 10 ms and sleeping 10 ms
        // for background work. A condition therefore gets about 10 seconds before the test fails
        // and prints the texts on screen.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); if (ok()) return; Thread.sleep(10) }
        fail("$what: ${texts()}")
    }
    private fun shows(vararg wanted: String) = until("shows ${wanted.toList()}") { texts().containsAll(wanted.toList()) }

    /**
     * Nodes without a click action are passed over, and first throws if no node carries the label.
     */
    private fun tap(label: String) = nodes().first { label in it.texts() && SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!()

    /** Name and bytes of each file in the import folder, and whether the imported album holds it. */
    private fun imported(): List<Triple<String, List<Byte>, Boolean>> {
        // The imported album must exist, or !! fails the test.
        val album = Albums.get("imported")!!.members
        // Queries images and videos under Import.FOLDER, reads each file back through the
        // resolver, and sorts by name so the order does not depend on the store.
        return listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).flatMap { c ->
            app.contentResolver.query(c, arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME), "${MediaColumns.RELATIVE_PATH}=?", arrayOf(Import.FOLDER), null)!!.use {
                List(it.count) { _ -> it.moveToNext(); val uri = android.content.ContentUris.withAppendedId(c, it.getLong(0))
                    Triple(it.getString(1), app.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes().toList() }, it.getLong(0) in album) }
            }
        }.sortedBy { it.first }
    }

    /** Imports what the screen lists, then checks it arrived once, with its bytes. */
    private fun importsOnce(files: Map<String, ByteArray>) {
        shows(*files.keys.toTypedArray())
        // The button text carries the file count, so a wrong count leaves no node to tap.
        tap(app.getString(R.string.import_button, files.size))
        shows(app.getString(R.string.import_copied, files.size))
        // A listed row ends with the done text once its file has been imported.
        until("all marked imported") { texts().count { it.endsWith(app.getString(R.string.import_done)) } == files.size }
        assertFalse(app.getString(R.string.import_button, files.size) in texts())
        // Each file must appear once, with its bytes and in the imported album; a second copy
        // would add an extra triple.
        assertEquals(files.map { (n, b) -> Triple(n, b.toList(), true) }.sortedBy { it.first }, imported())
    }

    @Test fun aFatCardShowsItsPhotosAndVideoAndImportsThemOnce() {
        CardImages.plugIn(CardImages.fat16(), tmp.root)
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // clip.mp4 holds only the 10 bytes its FAT entry names, and IMG_0001.JPG the 3 bytes
        // written into cluster 7.
        importsOnce(mapOf("Beach at sunset.jpg" to CardImages.photo, "clip.mp4" to CardImages.clip.copyOf(10), "IMG_0001.JPG" to byteArrayOf(1, 2, 3)))
        // Back in the gallery the imported shots show, and its Import key comes back here.
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        val shot = Regex("(Photo|Video), .*")
        // Texts such as "Photo, …" or "Video, …" stand for gallery shots, and all three imported
        // files must show.
        until("the gallery shows the shots") { texts().count { shot.matches(it) } == 3 }
        tap(app.getString(R.string.gallery_import))
        shows("Beach at sunset.jpg")
    }

    @Test fun aPtpCamerasPhotosImportTheSameWay() {
        val dcim = File(tmp.root, "camera/DCIM/100CANON").apply { mkdirs() }
        File(dcim, "IMG_0001.JPG").writeBytes(CardImages.photo); File(dcim, "MVI_0002.MOV").writeBytes(CardImages.clip)
        val camera = UsbHost.ptpCamera()
        // The camera's USB function is empty; its files come from an MtpFolder over the camera
        // folder, attached under the device's name.
        UsbHost.attach(camera, object : UsbFunction {}); MtpFolder.attach(camera.deviceName, MtpFolder(File(tmp.root, "camera")))
        shadowOf(CardImages.usb).addOrUpdateUsbDevice(camera, true)
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        importsOnce(mapOf("IMG_0001.JPG" to CardImages.photo, "MVI_0002.MOV" to CardImages.clip))
    }

    @Test fun aFolderPickedOnTheSdCardImportsTheSameWay() {
        val sd = File(tmp.root, "sd"); val dcim = File(sd, "DCIM/100MSDCF").apply { mkdirs() }
        File(dcim, "DSC00001.JPG").writeBytes(CardImages.photo); File(dcim, "C0002.MP4").writeBytes(CardImages.clip)
        // The SD folder and its UUID back both the fake card storage and a removable mounted
        // volume, which the screen offers as a folder to pick.
        FakeCardStorage.install(sd, "1234-5678")
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolume.Builder("sd", sd, "SD card",
            Process.myUserHandle(), Environment.MEDIA_MOUNTED).setRemovable(true).setUuid("1234-5678").build())
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        tap(app.getString(R.string.import_pick_folder, "SD card")); idle()
        val picker = shadowOf(controller!!.get()).nextStartedActivityForResult
        // The picker opens at the volume's root document: the UUID followed by an encoded colon.
        assertEquals("content://com.android.externalstorage.documents/document/1234-5678%3A",
            picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java).toString())
        // The picked tree is DCIM on that volume, and its files in 100MSDCF are expected on the
        // list.
        shadowOf(controller!!.get()).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:DCIM")))
        importsOnce(mapOf("DSC00001.JPG" to CardImages.photo, "C0002.MP4" to CardImages.clip))
    }

    @Test fun attachingAReaderWhileTheAppRunsOpensImportWithItsFiles() {
        start(Intent.ACTION_MAIN)
        CardImages.plugIn(CardImages.exfat(), tmp.root)
        // newIntent delivers the attach intent to the running activity, which has to switch to the
        // import screen.
        controller!!.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        shows(app.getString(R.string.gallery_import), "Sunset.jpg", "DSC00001.JPG")
        // Taken out while the screen shows: the screen hears it and looks again.
        shadowOf(CardImages.usb).removeUsbDevice(CardImages.usb.deviceList.values.single())
        // The detach broadcast is sent once the device is gone, so the screen scans again and
        // finds no reader.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        until("the card's files gone") { "Sunset.jpg" !in texts() && app.getString(R.string.import_nothing) in texts() }
    }

    @Test fun aDeniedUsbPermissionShowsNothingUntilTheReaderIsAllowed() {
        // While grantOnRequest is false, permission requests are refused, so the first tap on
        // allow changes nothing.
        ShadowUsbHostManager.grantOnRequest = false
        CardImages.plugIn(CardImages.fat16(), tmp.root, granted = false)
        start(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        val allow = app.getString(R.string.import_allow, "Card Reader")
        shows(allow, app.getString(R.string.import_nothing))
        tap(allow); idle()
        shows(allow, app.getString(R.string.import_nothing))
        ShadowUsbHostManager.grantOnRequest = true
        // With requests now granted, the same tap lets the reader open and its files list.
        tap(allow)
        shows("Beach at sunset.jpg")
    }
}
