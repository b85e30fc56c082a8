/*
 * Exercises the locked vault, an album whose shots live as files in Locked.dir behind a PIN,
 * through the App composable over FakeMediaStore. Locked is a single object shared by every test,
 * so empty resets its PIN preferences, item list, files and open flag before each one. shot
 * inserts images as the app itself or as another package, and open shows the gallery or a named
 * album. The PIN pad is driven by tapping digits by their content description. The tests follow
 * choosing a PIN, throttling wrong PINs, moving shots between gallery and vault, and opening or
 * closing the vault by phone lock, fingerprint and app stop.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.ContentValues
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.kompakt.cameraplus.App
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.MainActivity
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.host.FakeMediaStore
import com.mudita.mmd.ThemeMMD
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** The locked vault, reached through the gallery in the app's App, over the media store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class VaultTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Installed once per test instance, so each test sees only the rows it inserts itself.
     */
    private val store = FakeMediaStore.install()
    private var activity: ActivityController<ComponentActivity>? = null
    private val nav = Nav()

    // Locked is one object for the whole run: each test starts with no PIN and an empty, closed vault.
    @Before fun empty() {
        Locked.pins.edit().clear().commit()
        // The item list is cleared under Locked's own monitor, as the tests below also do when
        // they add to it.
        synchronized(Locked) { Locked.items.clear() }
        Locked.dir.listFiles()?.forEach { it.delete() }
        Locked.open.value = false
    }

    @After fun close() {
        activity?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(album: String?): ComponentActivity {
        // A null album opens the gallery. Any other value is set as the album state before the
        // Album screen is pushed, so the album is known when it composes.
        if (album == null) nav.open(Screen.Gallery) else { nav.albumState.value = album; nav.open(Screen.Album) }
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity!!.get().setContent { ThemeMMD { App(nav) } }
        return activity!!.get()
    }

    /**
     * Formats the resource with the args, so, for example, a 30 second wait matches its own text.
     */
    private fun text(id: Int, vararg args: Any) = rule.onNodeWithText(app.getString(id, *args))
    private fun tap(label: String) = rule.onNodeWithContentDescription(label).performClick()
    /**
     * Each digit key is found by its content description, which is the digit itself.
     */
    private fun type(pin: String) = pin.forEach { tap(it.toString()) }
    /**
     * Formatting with an empty argument leaves the prefix every photo description shares, which
     * the substring match finds on each thumbnail.
     */
    private fun photos() = rule.onAllNodesWithContentDescription(app.getString(R.string.gallery_photo, ""), substring = true)
    private fun waitForPhotos(count: Int) = rule.waitUntil(5000) { photos().fetchSemanticsNodes().size == count }
    /**
     * Counts every image row FakeMediaStore holds, whatever its owner.
     */
    private fun rows() = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    private fun shot(name: String, hour: Int, owner: String? = null) {
        // The owner makes the insert count as that package's. The finally restores null so later
        // inserts belong to the app.
        store.callerPackage = owner
        try {
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // Take times are hours from the epoch: hour 10 is 36,000,000 ms, so theirs.jpg at
                // 11 is an hour later.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera"); put(MediaStore.MediaColumns.DATE_TAKEN, hour * 3_600_000L)
            })!!
            app.contentResolver.openOutputStream(uri)!!.use { it.write(name.toByteArray()) }
        } finally { store.callerPackage = null }
    }

    @Test fun aNewPinIsTypedTwiceAndThenAloneOpensTheVault() {
        open("locked")
        text(R.string.locked_choose_pin).assertExists()
        // A new PIN is typed once to choose it and once more to confirm it.
        type("1234")
        text(R.string.locked_repeat_pin).assertExists()
        type("1234")
        rule.waitForIdle()
        assertTrue(Locked.open.value)
        text(R.string.locked_repeat_pin).assertDoesNotExist()
        // Leaving closes it again; that PIN alone opens it.
        rule.runOnUiThread { Locked.open.value = false }
        // With a PIN set, one typing opens the vault and the type-PIN prompt goes away.
        type("1234")
        rule.waitForIdle()
        assertTrue(Locked.open.value)
        text(R.string.locked_type_pin).assertDoesNotExist()
    }

    @Test fun fromTheFifthWrongPinThePadWaitsAndTheWaitDoubles() {
        Locked.setPin("1234")
        Locked.open.value = false
        open("locked")
        // Four wrong PINs only bring the wrong-PIN message.
        repeat(4) { type("0000") }
        text(R.string.locked_wrong_pin).assertExists()
        type("0000")
        // The fifth wrong PIN starts a 30 second wait.
        text(R.string.locked_wait, 30).assertExists()
        // The pad takes no digits while it waits, not even the right PIN.
        type("1234")
        assertFalse(Locked.open.value)
        // Moving the system clock 30 s on ends the wait; the loop polls until Locked reports none
        // left.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        rule.waitUntil(5000) { Locked.waitMs() == 0L }
        type("0000")
        // The sixth wrong PIN waits 60 s, twice the first wait.
        text(R.string.locked_wait, 60).assertExists()
    }

    @Test fun twoShotsLockedAfterAFirstPinLeaveTheGalleryAndOneIsUnlockedBack() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        shot("mine.jpg", 10); shot("theirs.jpg", 11, owner = "com.other.camera")
        val activity = open(null)
        waitForPhotos(2)
        tap(app.getString(R.string.gallery_select_action))
        tap(app.getString(R.string.gallery_select_all))
        tap(app.getString(R.string.gallery_add_to_album))
        tap(app.getString(R.string.gallery_locked))
        // Without a PIN, one is chosen first.
        type("12341234")
        // Both are copied into the vault; the app's own original goes at once, the other app's
        // through the system's delete request.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); store.requests.isNotEmpty() }
        // Only the other app's row is left, awaiting approval.
        assertEquals(1, rows())
        store.approve()
        val request = shadowOf(activity).lastIntentSenderRequest
        // Approving in the store alone does not finish the move. The result is also dispatched to
        // the activity's registry under the request code, as the system dialog would return OK.
        rule.runOnUiThread { activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null) }
        waitForPhotos(0)
        assertEquals(0, rows())
        // Both files keep their display names in the vault directory.
        assertEquals(setOf("mine.jpg", "theirs.jpg"), Locked.dir.list()!!.toSet())
        // In the vault, one of them goes back to the gallery.
        rule.runOnUiThread { nav.albumState.value = "locked"; nav.open(Screen.Album) }
        // The PIN is typed again here before the vault shows its shots.
        type("1234")
        waitForPhotos(2)
        tap(app.getString(R.string.gallery_select_action))
        photos()[0].performClick()
        tap(app.getString(R.string.gallery_unlock))
        waitForPhotos(1)
        assertEquals(1, rows())
        // One shot is back as a row in the store and the other is still listed in the vault.
        assertEquals(1, Locked.items.size)
    }

    @Test fun deletingInTheVaultRemovesTheLockedFile() {
        // Seeds the vault directly with a file and its item. The vault is already open, so no PIN
        // is asked.
        val file = File(Locked.dir.apply { mkdirs() }, "a.jpg").apply { writeText("a") }
        synchronized(Locked) { Locked.items.add(Locked.Item("a.jpg", false, 1_000, "image/jpeg")) }
        Locked.open.value = true
        open("locked")
        waitForPhotos(1)
        tap(app.getString(R.string.gallery_select_action))
        photos()[0].performClick()
        tap(app.getString(R.string.gallery_delete))
        // Deleting asks for confirmation before anything is removed.
        rule.onNodeWithText(app.getString(R.string.gallery_confirm_delete)).performClick()
        waitForPhotos(0)
        assertFalse(file.exists())
        assertTrue(Locked.items.isEmpty())
    }

    @Test fun withShotsButNoPinThePhoneLockLetsANewOneBeChosen() {
        File(Locked.dir.apply { mkdirs() }, "a.jpg").writeText("a")
        // With a secure device lock and a file in the vault but no PIN, the screen reports the PIN
        // missing and offers the phone lock.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        open("locked")
        text(R.string.locked_pin_missing).assertExists()
        tap(app.getString(R.string.gallery_unlock_with_phone_lock))
        // A successful system prompt leads to choosing a new PIN.
        rule.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        text(R.string.locked_choose_pin).assertExists()
    }

    @Test fun aFingerprintOpensTheVault() {
        Locked.setPin("1234")
        Locked.open.value = false
        // Reporting that biometrics can authenticate makes the fingerprint button appear.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        open("locked")
        tap(app.getString(R.string.locked_fingerprint))
        rule.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.waitForIdle()
        assertTrue(Locked.open.value)
    }

    @Test fun theVaultClosesWhenTheAppStops() {
        Locked.open.value = true
        // Runs MainActivity through its whole lifecycle; by the end of it the vault is closed.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        assertFalse(Locked.open.value)
    }
}
