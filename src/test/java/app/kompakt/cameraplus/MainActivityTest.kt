/*
 * Launches MainActivity under Robolectric with the intents Android sends for a launcher start, a
 * video camera and a USB attach. It checks what the screen shows, how Back walks the screen stack,
 * and what the application's start does to shared preferences and to the media store. Screen
 * content is read as the list of texts in Compose's semantics tree, not through a compose test
 * rule. The controller field carries each launched activity to the @After teardown. settle() waits
 * on the children of KameraPlusApp.scope's job.
 */
package app.kompakt.cameraplus

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.kompakt.cameraplus.host.FakeMediaStore
import androidx.exifinterface.media.ExifInterface
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by every launch so that stop() can tear the activity down; it stays null when a test
     * builds nothing, and the safe calls in stop() then do nothing.
     */
    private var controller: ActivityController<MainActivity>? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles until the app's own coroutines are done (the redate runs on the IO threads). */
    private fun settle() {
        // The `!!` assumes the scope carries a Job; its children are the launched coroutines still
        // in flight.
        val job = KameraPlusApp.scope.coroutineContext[Job]!!
        // Runs at most 500 rounds of idling plus a 10 ms sleep, roughly five seconds. On timeout
        // it returns without failing, so a hung coroutine shows up only as a later failed
        // assertion.
        repeat(500) { idle(); if (job.children.none { it.isActive }) return; Thread.sleep(10) }
    }

    private fun start(action: String, vararg categories: String): MainActivity {
        // Both intents are explicit and name MainActivity's class, so no intent resolution is
        // involved.
        val intent = Intent(action).setClassName(app, MainActivity::class.java.name)
        categories.forEach { intent.addCategory(it) }
        // setup() drives create, start, resume and visible. The idle() after it runs what those
        // posted to the main looper, so the first composition is done before the caller reads the
        // screen.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller!!.get()
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        // The import screen's background load lands before the next test (see ImportTest.unplug).
        repeat(20) { idle(); Thread.sleep(10) }
    }

    /** Every text the screen shows, from Compose's semantics tree. */
    private fun texts(activity: ComponentActivity): List<String> {
        // Searches the view tree depth first for the first view that is a Compose root; it gives
        // null when there is none, and the `!!` below then throws.
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            // Only the Text property is gathered, so anything known only by its content
            // description is left out; the unmerged tree yields each text node on its own.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    @Test
    fun startsOnTheCameraScreenWithTheStatusBarHidden() {
        val activity = start(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        // The whole list is the failure message, so a miss shows what was on screen.
        assertTrue(texts(activity).toString(), app.getString(R.string.camera_photo) in texts(activity))
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)!!
        assertFalse(insets.isVisible(WindowInsetsCompat.Type.statusBars()))
    }

    @Test
    fun videoCameraIntentSetsVideoModeBeforeTheFirstFrame() {
        val intent = Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA).setClassName(app, MainActivity::class.java.name)
        // Calls create() alone, without start or resume, so these asserts prove the mode is set
        // during onCreate, before anything is drawn.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        assertEquals(Mode.Video, KameraPlusApp.prefs.mode.value)
        // The mode is also written to the "camera" preferences file under the enum's name, so it
        // lasts beyond the in-memory value.
        assertEquals("Video", app.getSharedPreferences("camera", Context.MODE_PRIVATE).getString("mode", null))
    }

    @Test
    fun usbAttachOpensImportOverGalleryAndCamera() {
        val activity = start(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        assertTrue(app.getString(R.string.gallery_import) in texts(activity))
        // A USB attach stacks import over gallery over camera, so each Back uncovers the next
        // screen down.
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(app.getString(R.string.gallery_title) in texts(activity))
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(app.getString(R.string.camera_photo) in texts(activity))
        // Attached again while open: the same stack comes back.
        controller!!.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)); idle()
        assertTrue(app.getString(R.string.gallery_import) in texts(activity))
    }

    @Test
    fun backPopsOneScreenAndFallsThroughWithTheLast() {
        val activity = start(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // Two Backs from import leave only the camera screen, and the activity stays alive; the
        // third Back has nothing to pop, so the dispatcher finishes the activity.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); idle() }
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationIsSeededOnceAndRedateRunsOnceOnSuccess() {
        // The application's onCreate ran before this test; settle lets its background work finish
        // before its results are read.
        settle()
        val p = app.getSharedPreferences("camera", Context.MODE_PRIVATE)
        // Each default is the opposite of the expected value, so each assert proves a stored key:
        // location is seeded off and redated is set.
        assertEquals(false, p.getBoolean("location", true))
        assertTrue(p.getBoolean("redated", false))
        // Our own photo, filed under another time than its EXIF says.
        FakeMediaStore.install()
        val jpeg = File(app.cacheDir, "a.jpg")
        // An 8×8 JPEG is enough to carry the EXIF tag; DATE_TAKEN is stored as 1 ms so that any
        // redate shows plainly.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        ExifInterface(jpeg.path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09"); saveAttributes() }
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg"); put(MediaStore.MediaColumns.DATE_TAKEN, 1L) })!!
        app.contentResolver.openOutputStream(uri)!!.use { out -> jpeg.inputStream().use { it.copyTo(out) } }
        // A start with the flag set leaves the photo alone, and keeps a stored location choice.
        p.edit().putBoolean("location", true).commit()
        (app as KameraPlusApp).onCreate(); settle()
        assertEquals(1L, taken(uri))
        assertTrue(p.getBoolean("location", false))
        // Without the flag, the redate runs and sets it.
        p.edit().remove("redated").commit()
        app.onCreate(); settle()
        // The expected value is the EXIF string parsed in the JVM's default time zone, so the
        // redate must read the EXIF time as local time.
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2024:05:06 07:08:09")!!.time, taken(uri))
        assertTrue(p.getBoolean("redated", false))
        // A media store that can't be read leaves the flag unset, so the next start tries again.
        p.edit().remove("redated").commit()
        // Registered under the media store's authority, this provider answers the app's queries
        // instead, and its null cursor gives the redate nothing to read.
        Robolectric.buildContentProvider(Unreadable::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        app.onCreate(); settle()
        // The test uses contains() rather than getBoolean, so even a stored false would fail the
        // check.
        assertFalse(p.contains("redated"))
    }

    /**
     * Reads back the DATE_TAKEN of one row; moveToFirst's result is ignored, so a missing row
     * fails inside getLong.
     */
    private fun taken(uri: Uri) = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATE_TAKEN), null, null, null)!!
        .use { it.moveToFirst(); it.getLong(0) }

    /**
     * Every call succeeds but returns null or 0, so a caller gets neither rows nor an exception
     * from the provider itself.
     */
    class Unreadable : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
