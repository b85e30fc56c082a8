/*
 * Checks Header, SwitchRow, BottomSheet and SheetButton from the shared kit by composing them
 * straight into a bare ComponentActivity and acting through the Compose rule. show() builds and
 * resumes the activity before setting its content, and close() tears it down and drains the main
 * looper after each test.
 */
package app.kompakt.cameraplus.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The shared kit through the Compose test rule, on a plain activity (none is declared for it). */
@RunWith(RobolectricTestRunner::class)
class KitTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var activity: ActivityController<ComponentActivity>? = null

    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Content is set after setup, so the activity is already resumed when the composition
        // starts.
        activity!!.get().setContent(content = content)
    }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun headerGoesBackAndSwitchRowToggles() {
        var backs = 0
        val changes = mutableListOf<Boolean>()
        show {
            // The switch is controlled from here: its callback has to write the new value back for
            // the switch to change.
            var on by remember { mutableStateOf(false) }
            Column {
                Header("Settings", { backs++ }) {}
                SwitchRow("Grid", on, "Lines over the viewfinder") { changes += it; on = it }
            }
        }
        // The header's back button is found by its "Back" description and calls the lambda once.
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
        // The row's text node carries the toggle state, so each press flips it from off to on and
        // back.
        rule.onNodeWithText("Grid").assertIsOff().performClick().assertIsOn().performClick().assertIsOff()
        // The callback receives each new value in order.
        assertEquals(listOf(true, false), changes)
    }

    @Test fun sheetDismissAreaDismisses() {
        var dismissed = false
        show { BottomSheet("Delete?", { dismissed = true }) { SheetButton("Cancel", true) {} } }
        // The sheet's dismiss area carries the "Close" description, and tapping it calls the
        // dismiss lambda.
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(true, dismissed)
    }
}
