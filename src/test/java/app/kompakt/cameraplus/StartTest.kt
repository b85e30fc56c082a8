/*
 * Runs one activity launch end to end for inspection. The two tests pick the activity and intent
 * action from system properties and plug in the host camera, encoder and media store, plus a card
 * image for a USB attach. They then wait for camera frames and for the screen texts to stop
 * changing. The screen is drawn into a bitmap with each PreviewView's picture laid over it, saved
 * as a PNG and printed with its texts. After each test, unplug() closes the card reader, resets
 * UsbHost and waits for CameraX to shut down.
 */
package app.kompakt.cameraplus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import app.kompakt.cameraplus.host.FakeMediaStore
import app.kompakt.cameraplus.host.StandInCamera
import app.kompakt.cameraplus.host.StandInEncoder
import app.kompakt.cameraplus.host.StandInMediaCodec
import app.kompakt.cameraplus.host.StandInMediaMuxer
import app.kompakt.cameraplus.host.StandInCameraDevice
import app.kompakt.cameraplus.host.StandInCaptureSession
import app.kompakt.cameraplus.host.StandInHal
import app.kompakt.cameraplus.host.StandInImageReader
import app.kompakt.cameraplus.host.StandInSurface
import app.kompakt.cameraplus.host.StandInTextureView
import app.kompakt.cameraplus.host.StandInEgl
import app.kompakt.cameraplus.host.StandInGles
import app.kompakt.cameraplus.host.StandInSurfaceImage
import app.kompakt.cameraplus.host.ShadowUsbDeviceIds
import app.kompakt.cameraplus.host.ShadowUsbHostConnection
import app.kompakt.cameraplus.host.ShadowUsbHostManager
import app.kompakt.cameraplus.host.UsbHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (see the README): launches MainActivity or CaptureActivity the way Android
 * does, with the host stand-ins plugged in, prints the texts on screen and writes a PNG of it to
 * target/start/. -Dstart.activity=main|capture and -Dstart.action=<intent action> pick the launch;
 * without them both activities start with their default actions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = [ShadowUsbHostManager::class, ShadowUsbHostConnection::class, ShadowUsbDeviceIds::class,
    StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class, StandInTextureView::class, StandInSurfaceImage::class, StandInSurface::class,
    StandInMediaCodec::class, StandInMediaMuxer::class, StandInEgl::class, StandInGles::class])
/**
 * The w360dp-h800dp qualifier at xxhdpi (three pixels per dp) makes a 1080×2400-pixel screen. The
 * shadows list replaces Android's USB, camera, codec, muxer and GL classes with the host ones.
 */
class StartTest {
    @get:Rule val tmp = TemporaryFolder()
    private val action: String? = System.getProperty("start.action")
    /**
     * start.activity wins; an action given alone means the main activity, and with neither
     * property set both tests run.
     */
    private val chosen = System.getProperty("start.activity") ?: action?.let { "main" }

    /**
     * CameraX's shutdown returns a future, and pumping until it is done keeps the next test from
     * meeting the old provider still running.
     */
    @After fun unplug() { CardReader.close(); UsbHost.reset(); ProcessCameraProvider.shutdown().let { f -> pump { f.isDone } } }

    /** Runs the main looper while the camera's own threads work, until [done] or ten seconds. */
    private fun pump(done: () -> Boolean) {
        // The deadline is on the wall clock and checked between rounds. A timeout returns quietly,
        // so the caller carries on with whatever state was reached.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    @Test fun main() = start("main", MainActivity::class.java, Intent.ACTION_MAIN)

    @Test fun capture() = start("capture", CaptureActivity::class.java, MediaStore.ACTION_IMAGE_CAPTURE)

    private fun start(name: String, cls: Class<out Activity>, default: String) {
        // When one activity was chosen, assumeTrue marks the other test as skipped rather than
        // failed.
        assumeTrue(chosen == null || chosen == name)
        // The action property applies only to the chosen activity. For example, -Dstart.action
        // alone sets chosen to main, so main uses that action and capture is skipped.
        val act = (if (chosen == name) action else null) ?: default
        val intent = Intent(act).setClassName(RuntimeEnvironment.getApplication(), cls.name)
        if (act == Intent.ACTION_MAIN) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        FakeMediaStore.install()
        // The camera: granted, plugged in, and CameraX started afresh to find it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install(RuntimeEnvironment.getApplication())
        StandInEncoder.install()
        // The shutdown comes after the install, so the provider CameraX builds next finds the
        // installed camera.
        ProcessCameraProvider.shutdown().let { f -> pump { f.isDone } }
        if (act == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            CardImages.plugIn(CardImages.fat16(), tmp.root)
            // single() requires exactly one attached device, the one plugIn just added; it travels
            // in the extra an attach intent carries.
            intent.putExtra(UsbManager.EXTRA_DEVICE, CardImages.usb.deviceList.values.single())
        }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        val frames = StandInHal.frameNumber.get()
        // Waits for more than ten new frames past the count taken before launch, or for ten
        // seconds, so the viewfinder has something to draw.
        pump { StandInHal.frameNumber.get() > frames + 10 }
        idle()
        val decor = controller.get().window.decorView
        var texts = mutableListOf<String>()
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            // Content descriptions are bracketed to tell them apart from visible text in the
            // printout.
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            n.children.forEach(::walk)
        }
        // What the screen loads in the background (the import screen's list) lands first: the
        // texts are read until they stay the same for half a second, five seconds at most.
        var same = 0
        for (round in 0 until 250) {
            val before = texts; texts = mutableListOf(); idle()
            walk(root(decor)!!.semanticsOwner.unmergedRootSemanticsNode)
            // Any change from the previous round's list resets the count to 0. If the texts never
            // hold still, the list read in the 250th round is used.
            same = if (texts == before) same + 1 else 0
            if (same == 25) break
            Thread.sleep(20)
        }
        // decor.draw paints only the view hierarchy, at the decor's own size.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // A phone's compositor puts a TextureView's content on the screen, which Robolectric lacks:
        // each viewfinder adds what it shows.
        fun views(v: View): Sequence<View> = sequenceOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        // Views are walked depth first. A viewfinder with no bitmap yet adds nothing; the others
        // are drawn over the screen at their position in the window.
        for (viewfinder in views(decor).filterIsInstance<PreviewView>()) viewfinder.bitmap?.let {
            val at = IntArray(2).also(viewfinder::getLocationInWindow)
            Canvas(bmp).drawBitmap(it, at[0].toFloat(), at[1].toFloat(), null)
        }
        // The name comes from the test and the last dot-part of the action: main with
        // android.intent.action.MAIN gives main-main.png. The path is relative to the working
        // directory.
        val png = File("target/start/$name-${act.substringAfterLast('.').lowercase()}.png")
        png.parentFile!!.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name $act: ${decor.width}x${decor.height} -> $png\n" + texts.joinToString("\n") { "  $it" })
        // The PNG and the printout come before the asserts, so a failing run still leaves them
        // behind.
        controller.pause().stop().destroy(); idle()
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Passes if any pixel differs from the first one, so a screen of one flat colour fails.
        assertTrue("nothing drawn", pixels.any { it != pixels[0] })
        assertTrue("no text on screen", texts.isNotEmpty())
    }
}
