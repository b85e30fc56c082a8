/*
 * Tests the gallery screen by composing App, with a Nav already on Screen.Gallery, into a plain
 * ComponentActivity over images inserted into FakeMediaStore. shot() adds rows with a name, folder
 * and taken time, optionally as another package's row, and the tests then wait with until() for
 * the grid to show the expected number of photos. The checks cover ordering by day, deleting own
 * and foreign shots, sharing to a matching app and refreshing on a new insert. Because the rule
 * runs on a StandardTestDispatcher, until() drives the main looper and the Compose clock by hand
 * on each poll.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.kompakt.cameraplus.App
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.host.FakeMediaStore
import com.mudita.mmd.ThemeMMD
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder

/** The gallery, opened through Nav in the app's App, over the media store stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class GalleryScreenTest {
    // Effects resume on the test's own thread, not inline on the IO threads they wait for.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Installed when the test instance is built, which JUnit does once per test, so each test
     * starts with an empty store.
     */
    private val store = FakeMediaStore.install()
    private var activity: ActivityController<ComponentActivity>? = null

    /** Waits for [done], running what the app's threads hand the main looper meanwhile. */
    private fun until(done: () -> Boolean) = rule.waitUntil(5000) {
        // Each poll runs the main looper and moves the Compose clock by one frame; waitUntil fails
        // the test after 5 s.
        shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame(); done()
    }

    /**
     * Built in the system default zone, the same zone the date and time labels are formatted in
     * below, so the expected texts match the screen.
     */
    private fun at(day: Int, hour: Int) = LocalDateTime.of(2024, 3, day, hour, 0).atZone(ZoneId.systemDefault())

    private fun shot(name: String, day: Int, hour: Int, folder: String = "DCIM/Camera", owner: String? = null): Uri {
        // Rows inserted while callerPackage is set belong to that package; the finally resets it
        // so later inserts count as the app's own.
        store.callerPackage = owner
        try {
            return app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                put(MediaStore.MediaColumns.DATE_TAKEN, at(day, hour).toInstant().toEpochMilli())
            })!!
        } finally { store.callerPackage = null }
    }

    private fun open(): ComponentActivity {
        // The Nav is put on the gallery before the composition starts, so App opens straight on
        // it.
        val nav = Nav().apply { open(Screen.Gallery) }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { ThemeMMD { App(nav) } }
        return activity!!.get()
    }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        // Running the looper after destroy lets the teardown's posted work finish before the next
        // test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun photo(day: Int, hour: Int) = rule.onNodeWithContentDescription(
        app.getString(R.string.gallery_photo, DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(at(day, hour))))
    /**
     * Formatting with an empty argument leaves the template's fixed text, and a substring match on
     * it finds every photo tile.
     */
    private fun photos() = rule.onAllNodesWithContentDescription(app.getString(R.string.gallery_photo, ""), substring = true)
    private fun waitForPhotos(count: Int) = until { photos().fetchSemanticsNodes().size == count }
    /**
     * Counts rows in the store itself, independently of what the grid shows.
     */
    private fun rows() = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test fun theCameraRollShowsItsShotsByDayNewestFirst() {
        shot("a.jpg", 1, 10); shot("b.jpg", 3, 9); shot("c.jpg", 3, 18)
        // A shot outside DCIM/Camera is not part of the camera roll, so day 2 gets no header
        // below.
        shot("other.jpg", 2, 12, folder = "Pictures/Other")
        open()
        waitForPhotos(3)
        val days = listOf(3, 1).map { DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(at(it, 0)) }
        val tops = days.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The newer day's header sits higher on the screen than the older one's.
        assertTrue(tops[0] < tops[1])
        rule.onNodeWithText(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(at(2, 0))).assertDoesNotExist()
        // On the same day the later shot comes first.
        assertTrue(photo(3, 18).fetchSemanticsNode().boundsInRoot.left < photo(3, 9).fetchSemanticsNode().boundsInRoot.left)
    }

    @Test fun deletingTwoRemovesOwnAtOnceAndAnotherAppsThroughTheRequest() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The third shot is owned by another package, so the app cannot delete it directly.
        shot("mine.jpg", 1, 10); shot("keep.jpg", 1, 11); shot("theirs.jpg", 1, 12, owner = "com.other.camera")
        val activity = open()
        waitForPhotos(3)
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_select_action)).performClick()
        photo(1, 10).performClick()
        photo(1, 12).performClick()
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_delete)).performClick()
        rule.onNodeWithText(app.getString(R.string.gallery_confirm_delete)).performClick()
        // The system's request for the other app's shot is launched; the own one is gone already.
        until { shadowOf(activity).lastIntentSenderRequest != null }
        // Two rows are left, the kept shot and the other app's.
        assertEquals(2, rows())
        // The user allows the delete request.
        store.approve()
        val request = shadowOf(activity).lastIntentSenderRequest
        // Delivers the user's approval to the activity's result registry, as the system would on
        // return.
        rule.runOnUiThread { activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null) }
        waitForPhotos(1)
        photo(1, 11).assertExists()
        assertEquals(1, rows())
        // After the delete finishes, selection mode has ended.
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_stop_selecting)).assertDoesNotExist()
    }

    @Test fun sharingListsTheAppsThatTakeTheSelectionAndSendsToThePickedOne() {
        val pm = shadowOf(app.packageManager)
        // Two send targets, one for images and one for videos; only the first can take a JPEG.
        for ((name, type) in listOf("Photos" to "image/*", "Films" to "video/*")) {
            val component = ComponentName("com.example.$name", "com.example.$name.Send")
            pm.addActivityIfNotPresent(component).nonLocalizedLabel = name
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataType(type) })
        }
        val uri = shot("a.jpg", 1, 10)
        open()
        waitForPhotos(1)
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_select_action)).performClick()
        photo(1, 10).performClick()
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_share)).performClick()
        until { rule.onAllNodesWithContentDescription("Photos").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Films").assertDoesNotExist()
        rule.onNodeWithContentDescription("Photos").performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(ComponentName("com.example.Photos", "com.example.Photos.Send"), sent.component)
        // Only the last segment is compared, since the shared URI's form may differ from the
        // insert's while naming the same row.
        assertEquals(uri.lastPathSegment, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        // Picking a target closes the share sheet.
        rule.onNodeWithText(app.getString(R.string.gallery_share_title)).assertDoesNotExist()
    }

    @Test fun theGridRefreshesWhenAShotIsAdded() {
        // MediaStore.getExternalVolumeNames() is empty under Robolectric until a primary volume exists.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder("emulated",
            android.os.Environment.getExternalStorageDirectory(), "Internal storage", Process.myUserHandle(),
            android.os.Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build())
        shot("a.jpg", 1, 10)
        open()
        waitForPhotos(1)
        // Added after the grid is already shown; the grid has to pick it up without being
        // reopened.
        shot("b.jpg", 2, 10)
        waitForPhotos(2)
    }
}
