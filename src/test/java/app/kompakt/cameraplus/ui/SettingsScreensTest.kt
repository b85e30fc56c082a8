/*
 * Drives the settings, video, about and document screens through the app's App composable. open
 * pushes a Screen onto a shared Nav and builds a fresh activity showing it. Assertions then read
 * back what the switches and options stored in KameraPlusApp.prefs. Because preferences outlive
 * each activity, reopening a screen shows that a choice was stored rather than only held by the
 * composition. Location permission is granted through the application's shadow, and the screen is
 * then reopened.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.kompakt.cameraplus.App
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Prefs
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shots
import app.kompakt.cameraplus.Steadiness
import com.mudita.mmd.ThemeMMD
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

/** The settings, video settings, about and document screens, opened through Nav in the app's App. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<ComponentActivity>? = null
    /**
     * One Nav per test instance, kept across the activities that open builds, so its stack grows
     * with each open.
     */
    private val nav = Nav()

    private fun open(screen: Screen) {
        // Any previous activity is destroyed first, so only one composition is showing at a time.
        close()
        nav.open(screen)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { ThemeMMD { App(nav) } }
    }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        activity = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches by the resolved string, so the tests follow the app's own resources.
     */
    private fun node(id: Int) = rule.onNodeWithText(app.getString(id))

    @Test fun settingsSwitchesAreStoredAndLinksOpenTheirScreens() {
        open(Screen.Settings)
        for (id in listOf(R.string.settings_qr, R.string.settings_review, R.string.settings_level,
            R.string.camera_settings, R.string.settings_coffee)) node(id).assertExists()
        node(R.string.settings_grid).assertIsOff().performClick().assertIsOn()
        // A new Prefs over the same preferences reads the stored value, not the screen's in-memory
        // state.
        assertEquals(true, Prefs(KameraPlusApp.prefs.preferences).grid.value)
        // Without the permission, turning location on asks for it and stores nothing.
        node(R.string.settings_location).performClick()
        // Robolectric records the permission request instead of showing a dialog, so no grant
        // arrives here.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in
            shadowOf(activity!!.get()).lastRequestedPermission.requestedPermissions)
        assertEquals(false, KameraPlusApp.prefs.preferences.getBoolean("location", false))
        // With it, the switch stores each choice.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open(Screen.Settings)
        // The grid choice made before the reopen is still on, read back from preferences.
        node(R.string.settings_grid).assertIsOn()
        node(R.string.settings_location).performClick().assertIsOn()
        assertEquals(true, KameraPlusApp.prefs.preferences.getBoolean("location", false))
        node(R.string.settings_location).performClick().assertIsOff()
        assertEquals(false, KameraPlusApp.prefs.location.value)
        node(R.string.settings_about).performClick()
        // The About link pushes its screen onto the same Nav as its last entry.
        assertEquals(Screen.About, nav.stack.last())
    }

    @Test fun videoSettingsOfferStandardOnlyWhereAllowedAndPauseOnlyUnderSmooth() {
        // Shots.stabilizes is global state; while it is false the standard steadiness option is
        // absent.
        Shots.stabilizes.value = false
        open(Screen.Video)
        node(R.string.settings_steady_standard).assertDoesNotExist()
        node(R.string.settings_pause_viewfinder).assertExists()
        node(R.string.settings_steady_off).performClick()
        node(R.string.settings_pause_viewfinder).assertDoesNotExist()
        // The steadiness choice is stored as the enum's name, and the video size below the same
        // way.
        assertEquals("Off", KameraPlusApp.prefs.preferences.getString("steady", null))
        node(R.string.settings_size_uhd).performClick()
        assertEquals("Uhd", KameraPlusApp.prefs.preferences.getString("videoSize", null))
        // Reopening lets the screen compose again with the changed stabilizes value.
        Shots.stabilizes.value = true
        open(Screen.Video)
        node(R.string.settings_steady_standard).performClick()
        assertEquals(Steadiness.Standard, KameraPlusApp.prefs.steady.value)
    }

    @Test fun documentShowsTheHeadingsAndParagraphsOfItsAsset() {
        open(Screen.Privacy)
        rule.onNodeWithText("What stays on your phone").assertExists()
        rule.onNodeWithText("This is the privacy policy", substring = true).assertExists()
    }

    @Test fun aboutShowsTheVersion() {
        open(Screen.About)
        node(R.string.about_version).assertExists()
        // The expected text is the version name the package manager reports for this build.
        rule.onNodeWithText(app.packageManager.getPackageInfo(app.packageName, 0).versionName!!).assertExists()
    }
}
