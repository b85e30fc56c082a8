/*
 * Exercises the viewer reached by tapping a gallery thumbnail: swiping between shots, double tap
 * and pinch zoom, EXIF details, text reading and video playback. shot inserts an image or video
 * with a take time and contents into FakeMediaStore. open builds an activity on a gallery Nav and
 * clicks the chosen thumbnail. until polls while draining the main looper and stepping the compose
 * clock. Because the rule uses a StandardTestDispatcher, the tests move time on themselves, often
 * on both the compose clock and the looper, since composition follows one and posted work the
 * other.
 */
package app.kompakt.cameraplus.ui

import android.content.ContentValues
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.exifinterface.media.ExifInterface
import app.kompakt.cameraplus.App
import app.kompakt.cameraplus.Ptp
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.host.FakeMediaStore
import com.mudita.mmd.ThemeMMD
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The viewer, opened from the gallery over the media store stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ViewerTest {
    // Effects resume on the test's own thread, not inline on the IO threads they wait for.
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val app = RuntimeEnvironment.getApplication()
    private val store = FakeMediaStore.install()
    /**
     * Kept so close can take down the activity the test opened; it stays null when none was
     * opened.
     */
    private var activity: ActivityController<ComponentActivity>? = null

    /** Waits for [done], running what the app's threads hand the main looper meanwhile. */
    private fun until(done: () -> Boolean) = rule.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame(); done()
    }

    /** A shot taken at [taken] ms, holding [bytes]. */
    private fun shot(name: String, taken: Long, bytes: ByteArray = ByteArray(0), video: Boolean = false): Uri {
        // The video flag chooses the video collection over the image one.
        val uri = app.contentResolver.insert(
            if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
                put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            })!!
        // The default empty array gives a row with an empty file behind it.
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    /** Opens the gallery and there the shot whose description starts with [kind]. */
    private fun open(kind: Int, at: Int = 0) {
        // A fresh Nav per call, starting on the gallery.
        val nav = Nav().apply { open(Screen.Gallery) }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { ThemeMMD { App(nav) } }
        val thumbs = rule.onAllNodesWithContentDescription(app.getString(kind, ""), substring = true)
        // Waits until more than at thumbnails match, so the index exists before it is clicked.
        until { thumbs.fetchSemanticsNodes().size > at }
        thumbs[at].performClick()
    }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The viewer's title is the take time as Ptp.dateTime formats it.
     */
    private fun title(taken: Long) = rule.onNodeWithText(Ptp.dateTime(taken))
    private fun viewed() = rule.onNodeWithContentDescription(app.getString(R.string.gallery_photo, ""), substring = true)

    @Test fun swipesMoveToTheNextAndPreviousShotAndStopAtTheEnds() {
        val day = 1_700_000_000_000L
        // Three shots a minute apart: day, day + 60,000 and day + 120,000.
        for (i in 0..2) shot("p$i.jpg", day + i * 60_000)
        // Past the guard that keeps a swipe from following a pinch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Index 1 of three is the middle shot whichever way the gallery sorts, taken at day +
        // 60,000.
        open(R.string.gallery_photo, at = 1)
        // Swipes a second apart, so that two are not taken for a double tap.
        fun swipe(left: Boolean, then: Long) {
            viewed().performTouchInput { if (left) swipeLeft() else swipeRight() }
            rule.mainClock.advanceTimeBy(1_000)
            title(then).assertExists()
        }
        // Left moves to the shot at day, and a second left stays there at that end. Rights then
        // climb to day + 60,000 and day + 120,000, and a third right stays at the other end.
        swipe(true, day)
        swipe(true, day)
        swipe(false, day + 60_000)
        swipe(false, day + 120_000)
        swipe(false, day + 120_000)
    }

    @Test fun doubleTapZoomsAndTheZoomStaysWithinOneToFive() {
        shot("p.jpg", 1_700_000_000_000L)
        open(R.string.gallery_photo)
        // A double tap zooms from 1× to 2.5×.
        viewed().performTouchInput { doubleClick() }
        rule.onNodeWithText("2.5×").assertExists()
        // The fingers start 20 px apart at the centre and end at the two side edges, a spread of
        // about width / 20 times, yet the zoom stops at 5×.
        viewed().performTouchInput { pinch(center - Offset(10f, 0f), Offset(0f, centerY), center + Offset(10f, 0f), Offset(width.toFloat(), centerY)) }
        rule.onNodeWithText("5×").assertExists()
        // A double tap while zoomed returns to 1×.
        viewed().performTouchInput { doubleClick() }
        rule.onNodeWithText("1×").assertExists()
    }

    @Test fun detailsShowTheFactsOfAJpegWithExif() {
        val jpeg = File(app.cacheDir, "exif.jpg")
        // ImageIO writes a real 8 by 8 JPEG on the JVM for ExifInterface to add its tags to.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        ExifInterface(jpeg.path).apply {
            setAttribute(ExifInterface.TAG_MAKE, "Kompakt"); setAttribute(ExifInterface.TAG_MODEL, "Camera One")
            // An exposure of 0.004 s shows as 1/250 s, and a focal length of 44/10 as 4.4 mm.
            setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004"); setAttribute(ExifInterface.TAG_F_NUMBER, "1.8")
            setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "100"); setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "44/10")
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09")
            saveAttributes()
        }
        shot("exif.jpg", 1_700_000_000_000L, jpeg.readBytes())
        open(R.string.gallery_photo)
        // The viewer's title is the time the EXIF gives.
        val exifTime = Ptp.dateTime(java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2024:05:06 07:08:09")!!.time)
        until { rule.onAllNodesWithText(exifTime).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_details)).performClick()
        // Make and model appear joined by a space.
        until { rule.onAllNodesWithText("Kompakt Camera One").fetchSemanticsNodes().isNotEmpty() }
        for (fact in listOf("1/250 s · f/1.8 · ISO 100", "4.4 mm", app.getString(R.string.details_taken))) rule.onNodeWithText(fact).assertExists()
    }

    @Test fun textThatCantBeReadShowsAsNone() {
        val jpeg = File(app.cacheDir, "text.jpg")
        // A blank 64 by 64 picture, with no text in it to find.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        shot("text.jpg", 1_700_000_000_000L, jpeg.readBytes())
        open(R.string.gallery_photo)
        rule.onNodeWithContentDescription(app.getString(R.string.gallery_read_text)).performClick()
        // ML Kit's model can't load here: the read fails and the screen says there is no text.
        until {
            rule.onAllNodesWithText(app.getString(R.string.text_none)).fetchSemanticsNodes().isNotEmpty()
        }
        // The last back button belongs to the text screen shown over the viewer; pressing it
        // closes that screen.
        rule.onAllNodesWithContentDescription(app.getString(R.string.common_back)).onLast().performClick()
        rule.onNodeWithText(app.getString(R.string.text_title)).assertDoesNotExist()
    }

    @Test fun aVideoPlaysItsPositionMovesAndItEndsRewound() {
        // The file holds 16 zero bytes; the clip's length comes from the media info provider
        // below.
        shot("v.mp4", 1_700_000_000_000L, ByteArray(16), video = true)
        // A three-second clip, however the player is given it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        open(R.string.gallery_video)
        // The player's picture comes with the view's surface, which only a window with a GPU gives.
        fun texture(v: View): TextureView? = v as? TextureView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { texture(g.getChildAt(it)) } }
        rule.waitForIdle()
        val view = texture(activity!!.get().window.decorView)!!
        // Calling the listener by hand gives the player a 100 by 100 surface, as a window would
        // once it has one.
        rule.runOnUiThread { view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 100, 100) }
        shadowOf(Looper.getMainLooper()).idle()
        rule.onNodeWithText("0:03").assertExists()
        rule.onAllNodesWithContentDescription(app.getString(R.string.gallery_play)).onFirst().performClick()
        // Both the compose clock and the looper move 1.2 s, so the shown position reaches 0:01.
        rule.mainClock.advanceTimeBy(1_200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
        until { rule.onAllNodesWithText("0:01").fetchSemanticsNodes().isNotEmpty() }
        // Three more seconds take playback past the end of the 3 s clip, and the position shows
        // 0:00 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("0:00").assertExists()
        // The play button is back once the clip has ended.
        rule.onAllNodesWithContentDescription(app.getString(R.string.gallery_play)).onFirst().assertExists()
    }
}
