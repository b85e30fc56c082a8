/*
 * Checks that PagedColumn scrolls by whole pages and moves its scroll bar. It renders the column
 * in a Robolectric activity with native graphics, so pixels can be read back. show fills the
 * activity with twelve 90 px rows at a 100 px pitch in a 300 px page, so each page holds exactly
 * three rows. The tests turn pages by swipes, buttons or accessibility actions and check which
 * rows are displayed. thumbTop draws the window into a bitmap to find the bar's thumb, so that a
 * page turn can be shown to move it.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PagedColumnTest {
    /**
     * The empty rule creates no activity of its own; it finds the compose content that show sets
     * on this activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Built but not created here: show calls setup, and close takes it through to destroy after
     * each test.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    /** Top of the bar's thumb: the first pixel of the longest dark run down the bar's middle. */
    private fun thumbTop(): Int {
        // Waiting first lets recomposition and layout after a page turn settle, so the drawing
        // reflects the current page.
        rule.waitForIdle()
        val root = activity.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, where the view tree lives.
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        var best = 0; var bestTop = -1; var run = 0
        // Scans column 196, near the right edge of the 200 px wide list, over its 300 px height. A
        // pixel counts as dark when its low byte, the blue channel, is below 128. Example: a dark
        // run of 25 pixels ending at y = 44 gives bestTop = 44 - 25 + 1 = 20.
        for (y in 0 until 300) {
            run = if (bmp.getPixel(196, y) and 0xff < 128) run + 1 else 0
            if (run > best) { best = run; bestTop = y - run + 1 }
        }
        // A longest run of 20 pixels or fewer counts as no thumb, so the test fails instead of
        // comparing noise.
        assertTrue("no thumb", best > 20)
        return bestTop
    }

    /** Twelve rows 90 px high and 10 px apart in a 300 px page. */
    private fun show(jumpTo: Any? = null) {
        activity.setup().get().setContent {
            PagedColumn(Modifier.size(200.dp, 300.dp).testTag("list"), jumpTo, gap = 10.dp) {
                repeat(12) { i -> item("r$i") { BasicText("Row $i", Modifier.height(90.dp)) } }
            }
        }
        // Runs the main looper's pending work so the first composition is done before the test
        // queries nodes.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun swipesTurnWholePagesAndMoveTheBar() {
        show()
        // Rows 0-2 fit the first page; row 3 starts where it ends.
        rule.onNodeWithText("Row 2").assertIsDisplayed()
        rule.onNodeWithText("Row 3").assertIsNotDisplayed()
        val first = thumbTop()
        // At a 100 px pitch the second page spans 300 to 600, so rows 3, 4 and 5 show and row 2
        // leaves.
        rule.onNodeWithTag("list").performTouchInput { swipeUp() }
        rule.onNodeWithText("Row 2").assertIsNotDisplayed()
        rule.onNodeWithText("Row 3").assertIsDisplayed()
        rule.onNodeWithText("Row 5").assertIsDisplayed()
        assertTrue(thumbTop() > first)
        rule.onNodeWithTag("list").performTouchInput { swipeDown() }
        rule.onNodeWithText("Row 0").assertIsDisplayed()
        rule.onNodeWithText("Row 3").assertIsNotDisplayed()
        // Back on the first page, the thumb returns to exactly the same pixel as before.
        assertEquals(first, thumbTop())
    }

    @Test
    fun jumpShowsTheRowOnTopAndBackFindsThePageBefore() {
        // Row 10 starts past the last full page: room is added below row 11 so it can be on top.
        show("r10")
        // Row 10 starts at 1000 and the content ends at 1190, short of the 1300 a full page from
        // there would need; row 9 ends at 990, so it stays off.
        rule.onNodeWithText("Row 9").assertIsNotDisplayed()
        rule.onNodeWithText("Row 11").assertIsDisplayed()
        // No page was turned to get here: back shows the rows that end where this page starts.
        rule.onNodeWithTag("list").performTouchInput { swipeDown() }
        // The page before spans 700 to 1000: rows 7 to 9 show, row 6 (600 to 690) does not, and
        // row 10 leaves.
        rule.onNodeWithText("Row 6").assertIsNotDisplayed()
        rule.onNodeWithText("Row 7").assertIsDisplayed()
        rule.onNodeWithText("Row 9").assertIsDisplayed()
        rule.onNodeWithText("Row 10").assertIsNotDisplayed()
    }

    @Test
    fun pageKeysAndAccessibilityActionsTurnPages() {
        show()
        // On the first page there is no earlier page, so previous is disabled while next is
        // enabled.
        rule.onNodeWithContentDescription("Previous page").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Next page").assertIsEnabled().performClick()
        rule.onNodeWithText("Row 3").assertIsDisplayed()
        rule.onNodeWithContentDescription("Previous page").assertIsEnabled()
        val actions = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions)).fetchSemanticsNode()
        // The custom actions are listed next before previous, so index 1 below is previous page.
        assertEquals(listOf("Next page", "Previous page"), actions.config[SemanticsActions.CustomActions].map { it.label })
        // The action runs on the UI thread; previous from the second page returns to row 0.
        rule.runOnUiThread { actions.config[SemanticsActions.CustomActions][1].action() }
        rule.onNodeWithText("Row 0").assertIsDisplayed()
    }

    @After fun close() {
        // Takes the activity down so its composition is disposed, then drains the looper of the
        // callbacks that causes.
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
