/*
 * Checks that opening a photo holding a QR code shows a sheet that names it as a website and lists
 * its actions. The code is drawn with ZXing, compressed to JPEG and written through
 * FakeMediaStore, so the viewer decodes real pixels. A browser activity is registered with the
 * package manager so that a view intent for an https link resolves. The test polls by draining the
 * main looper and advancing the compose clock one frame at a time, because the rule runs on a
 * StandardTestDispatcher.
 */
package app.kompakt.cameraplus.ui

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.kompakt.cameraplus.App
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.host.FakeMediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mudita.mmd.ThemeMMD
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A QR code in a photo the viewer shows, over pixels that Android's own decoder gives. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class ViewerQrTest {
    /**
     * With a StandardTestDispatcher, coroutines run only when the test advances them, not eagerly.
     */
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test fun aPhotoHoldingAQrCodeOpensTheSheetWithItsActions() {
        val app = RuntimeEnvironment.getApplication()
        FakeMediaStore.install()
        // A white 400 by 400 picture leaves a 50 px white margin around the 300 px code placed at
        // 50, 50.
        val picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val matrix = QRCodeWriter().encode("https://example.com/kompakt", BarcodeFormat.QR_CODE, 300, 300)
        // Only set modules are painted black; every other pixel stays white.
        for (x in 0 until 300) for (y in 0 until 300) if (matrix[x, y]) picture.setPixel(50 + x, 50 + y, Color.BLACK)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "qr.jpg"); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera") })!!
        // JPEG quality 90 keeps the black and white modules sharp enough to decode.
        app.contentResolver.openOutputStream(uri)!!.use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A browser, so that the link has its Open action.
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // Matches an ACTION_VIEW intent for an https link in the default category, so such an
        // intent resolves to this browser.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { ThemeMMD { App(Nav().apply { open(Screen.Gallery) }) } }
        // Each poll runs what the app's threads posted to the looper and steps the compose clock
        // one frame before checking.
        fun until(done: () -> Boolean) = rule.waitUntil(5000) {
            shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame(); done()
        }
        val thumbs = rule.onAllNodesWithContentDescription(app.getString(R.string.gallery_photo, ""), substring = true)
        until { thumbs.fetchSemanticsNodes().isNotEmpty() }
        // There is only one photo, so the first thumbnail is the QR shot.
        thumbs[0].performClick()
        // The sheet names the kind of code and offers what QrActions gives for a link.
        until { rule.onAllNodesWithText(app.getString(R.string.qr_kind_website)).fetchSemanticsNodes().isNotEmpty() }
        // The sheet shows the link's host.
        rule.onNodeWithText("example.com").assertExists()
        rule.onNodeWithText(app.getString(R.string.qr_action_open)).assertExists()
        // This class has no After method, so the test takes its activity down itself.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
