/*
 * Drives the album screens through the app's own App composable on a plain ComponentActivity.
 * Shots are inserted into FakeMediaStore, and albums are kept by the Albums object. Each test sets
 * up media rows and the Nav back stack, starts the activity, then taps by content description and
 * checks both the screen and the Albums data. Albums is emptied when the test object is built and
 * again in close(), so no album carries over from one test to the next.
 */
package app.kompakt.cameraplus.ui

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.App
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.host.FakeMediaStore
import com.mudita.mmd.ThemeMMD
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The album list and an album's gallery, reached through Nav in the app's App, over the media
 *  store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AlbumsScreenTest {
    /**
     * The rule is empty because the activity is built by hand in start(); the rule only finds and
     * acts on its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Installed afresh for each test, because JUnit makes a new instance for each test method.
     */
    private val store = FakeMediaStore.install()
    private var activity: ActivityController<ComponentActivity>? = null
    /**
     * Gallery is the bottom of every test's stack; trip() and the blank-name test push further
     * screens on top before start().
     */
    private val nav = Nav().apply { open(Screen.Gallery) }

    init { Albums.save(emptyList()) }

    /**
     * All shots fall on one day in the system's default zone. photo() formats the same
     * ZonedDateTime, so the times it looks for match.
     */
    private fun at(hour: Int) = LocalDateTime.of(2024, 3, 1, hour, 0).atZone(ZoneId.systemDefault())

    /**
     * Returns the new row's URI; its last segment is the row id that Albums stores.
     */
    private fun shot(hour: Int): Uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "$hour.jpg"); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
        put(MediaStore.MediaColumns.DATE_TAKEN, at(hour).toInstant().toEpochMilli())
    })!!

    /** The album "Trip" holding the shots taken at 10 and 11, opened from the album list. */
    private fun trip(): String {
        val ids = listOf(shot(10), shot(11)).map { it.lastPathSegment!!.toLong() }
        // A third shot outside the album lets the album view be told apart from the whole gallery.
        shot(12)
        val trip = Albums.create("Trip").id
        Albums.add(trip, ids)
        nav.open(Screen.Albums)
        // The album id is set before Album opens, so the screen shows the Trip album.
        nav.albumState.value = trip
        nav.open(Screen.Album)
        return trip
    }

    private fun start() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // setContent after setup() fills the activity with the app, wrapped in ThemeMMD.
        activity!!.get().setContent { ThemeMMD { App(nav) } }
    }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        // Idling after destroy lets work posted while closing finish before Albums is emptied.
        shadowOf(Looper.getMainLooper()).idle()
        Albums.save(emptyList())
    }

    private fun tap(id: Int) = rule.onNodeWithContentDescription(app.getString(id)).performClick()
    private fun photo(hour: Int) = rule.onNodeWithContentDescription(
        app.getString(R.string.gallery_photo, DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(at(hour))))
    /**
     * Counts nodes whose description contains the photo text formatted with an empty time, waiting
     * up to 5 s; waitUntil throws if the count is never reached.
     */
    private fun waitForPhotos(count: Int) = rule.waitUntil(5000) {
        rule.onAllNodesWithContentDescription(app.getString(R.string.gallery_photo, ""), substring = true).fetchSemanticsNodes().size == count
    }

    @Test fun anAlbumMadeOnTheListTakesTwoShotsFromTheGalleryAndShowsJustThose() {
        shot(10); shot(11); shot(12)
        start()
        waitForPhotos(3)
        tap(R.string.gallery_albums)
        tap(R.string.albums_new)
        rule.onNodeWithContentDescription(app.getString(R.string.albums_name)).performTextInput("Trip")
        tap(R.string.albums_save)
        // The new album opens at once, empty.
        rule.onNodeWithText("Trip").assertExists()
        assertEquals(Screen.Album, nav.stack.last())
        // Two Backs: from the album to the list, then to the gallery.
        tap(R.string.common_back)
        tap(R.string.common_back)
        waitForPhotos(3)
        tap(R.string.gallery_select_action)
        photo(10).performClick()
        photo(12).performClick()
        tap(R.string.gallery_add_to_album)
        rule.onNodeWithContentDescription("Trip").performClick()
        // The confirmation pill shows the album name in capitals.
        rule.onNodeWithText(app.getString(R.string.gallery_pill_added_to, "TRIP")).assertExists()
        tap(R.string.gallery_albums)
        rule.onNodeWithContentDescription(app.getString(R.string.albums_open, "Trip")).performClick()
        waitForPhotos(2)
        // Only shots 10 and 12 were added, so 11 must be absent from the album.
        photo(11).assertDoesNotExist()
    }

    @Test fun renamingAnAlbumShowsAndKeepsTheNewName() {
        val trip = trip()
        start()
        tap(R.string.gallery_edit)
        tap(R.string.gallery_rename)
        val field = rule.onNodeWithContentDescription(app.getString(R.string.albums_name))
        field.performTextClearance()
        // The padding spaces are dropped before the name is stored, as the next two checks show.
        field.performTextInput(" Holiday ")
        tap(R.string.albums_save)
        rule.onNodeWithText("Holiday").assertExists()
        assertEquals("Holiday", Albums.get(trip)!!.name)
    }

    @Test fun deletingAnAlbumGoesBackToTheList() {
        val trip = trip()
        start()
        tap(R.string.gallery_edit)
        tap(R.string.gallery_delete_album)
        // Deleting pops the album screen and leaves the list on top.
        assertEquals(Screen.Albums, nav.stack.last())
        rule.onNodeWithContentDescription(app.getString(R.string.albums_open, "Trip")).assertDoesNotExist()
        assertEquals(null, Albums.get(trip))
    }

    @Test fun aShotRemovedFromAnAlbumLeavesIt() {
        val trip = trip()
        start()
        waitForPhotos(2)
        tap(R.string.gallery_select_action)
        photo(10).performClick()
        tap(R.string.gallery_add_to_album)
        // Inside an album, the add-to-album step offers removal from the album; shot 10 goes,
        // leaving 11.
        tap(R.string.albums_remove)
        waitForPhotos(1)
        photo(11).assertExists()
        assertEquals(1, Albums.get(trip)!!.members.size)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun aBlankNameIsRefusedAndANameKeepsFortyCharacters() {
        // The list is pushed over the gallery before start(), so the screen opens on it.
        nav.open(Screen.Albums)
        start()
        tap(R.string.albums_new)
        val field = rule.onNodeWithContentDescription(app.getString(R.string.albums_name))
        field.performTextInput("   ")
        tap(R.string.albums_save)
        // A name made only of spaces creates no album.
        assertEquals(emptyList<Albums.Album>(), Albums.all.value)
        // The field's own action clears it; typed names stop at 40 letters, and another drops the last.
        field.performCustomAccessibilityActionWithLabel(app.getString(R.string.albums_clear))
        field.performTextInput("x".repeat(45))
        field.performCustomAccessibilityActionWithLabel(app.getString(R.string.albums_delete_letter))
        tap(R.string.albums_save)
        // 45 letters typed, 40 kept, one deleted: 39.
        assertEquals(39, Albums.mine().single().name.length)
    }
}
