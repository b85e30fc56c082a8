/*
 * Drives the camera screen and the capture activity under Robolectric, with the camera, codecs and
 * EGL replaced by the shadow classes in the Config and by StandInCamera and FakeMediaStore
 * installed before each test. Each test builds MainActivity or CaptureActivity through an
 * ActivityController and waits with pumpUntil until StandInHal reports delivered frames. It then
 * acts through the Compose rule by content description and checks the media store, StandInHal's
 * repeating request or the activity's result. ProcessCameraProvider is shut down before and after
 * every test, so each test's camera setup binds to the camera installed for that test.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import app.kompakt.cameraplus.CaptureActivity
import java.io.File
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import app.kompakt.cameraplus.QrCode
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.MainActivity
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.host.FakeMediaStore
import app.kompakt.cameraplus.host.StandInCamera
import app.kompakt.cameraplus.host.StandInEncoder
import app.kompakt.cameraplus.host.StandInMediaCodec
import app.kompakt.cameraplus.host.StandInMediaMuxer
import app.kompakt.cameraplus.host.StandInCameraDevice
import app.kompakt.cameraplus.host.StandInCaptureSession
import app.kompakt.cameraplus.host.StandInHal
import app.kompakt.cameraplus.host.StandInImageReader
import app.kompakt.cameraplus.host.StandInTextureView
import app.kompakt.cameraplus.host.StandInEgl
import app.kompakt.cameraplus.host.StandInGles
import app.kompakt.cameraplus.host.StandInSurfaceImage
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

/** The camera screen on the stand-in camera (StandInCamera), as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi",
    shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class, StandInTextureView::class, StandInMediaCodec::class, StandInMediaMuxer::class,
        StandInEgl::class, StandInGles::class, StandInSurfaceImage::class])
class CameraScreenTest {
    /**
     * The rule owns no activity of its own; it finds the composition of whichever activity start()
     * or capture() builds.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by start() and by the early-press test; tests that build CaptureActivity keep their own
     * controller and tear it down themselves.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before fun plugIn() {
        // Camera permission is granted up front; the early-press test denies it again before it
        // builds the activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install(app)
        FakeMediaStore.install()
        // CameraX lives on between tests; the app's start has begun it without this camera.
        val shutdown = ProcessCameraProvider.shutdown()
        // The shutdown future is polled through pumpUntil, which keeps running the main looper
        // while it waits.
        pumpUntil { shutdown.isDone }
    }

    @After fun unplug() {
        // Tests that never built MainActivity leave controller null, and then the chain does
        // nothing.
        controller?.pause()?.stop()?.destroy()
        val shutdown = ProcessCameraProvider.shutdown()
        pumpUntil { shutdown.isDone }
    }

    /** Runs the main looper while the camera's own threads work, until [done]; the clock moves
     *  with real time, as the steady pipeline holds frames by their times. */
    private fun pumpUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        // Each round idles the main looper for 5 ms of its clock, checks done, then sleeps 5 ms of
        // real time, so the default 15 s allows about 1,500 rounds; passing { false } just lets
        // the whole timeout pass and returns false.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock forward and runs whatever falls due in those 5 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            if (done()) return true
            // The real sleep gives the camera's background threads time to progress between
            // checks.
            Thread.sleep(5)
        }
        // One last check, so a condition met during the final sleep still counts.
        return done()
    }

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup() takes the activity through create, start and resume, so the camera is asked to
        // open right here.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, MainActivity::class.java.name)).setup()
        // The counter is read after setup, so the check needs eleven fresh frames: with the
        // counter at 40 it waits for 51.
        val frames = StandInHal.frameNumber.get()
        assertTrue("no frames", pumpUntil { StandInHal.frameNumber.get() > frames + 10 })
    }

    /**
     * Unlike onNode, this returns false on no match and does not throw on several matches.
     */
    private fun shown(description: String) = rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /**
     * Lists every image row as a content URI; moveToNext comes before each read because the cursor
     * starts before the first row.
     */
    private fun photos(): List<android.net.Uri> = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { c ->
        List(c.count) { c.moveToNext(); android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) }
    }

    @Test fun shutterSavesAJpegWithTheTimeAndPlace() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location tagging is switched on and a fix is simulated before start(), so the app has a
        // position when the shutter is pressed.
        KameraPlusApp.prefs.location.value = true
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5; longitude = 13.25; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        start()
        // Truncated to whole seconds because the EXIF date has second precision: a press at
        // 12:00:00.750 gives 12:00:00.000, so a photo stamped 12:00:00 still falls in range.
        val before = System.currentTimeMillis() / 1000 * 1000
        rule.onNodeWithContentDescription(app.getString(R.string.camera_shutter)).performClick()
        assertTrue("no photo", pumpUntil { photos().isNotEmpty() })
        val exif = app.contentResolver.openInputStream(photos().single())!!.use { ExifInterface(it) }
        // The EXIF date carries no zone, so it is read in the default zone, the same one
        // System.currentTimeMillis() is compared in below.
        val taken = java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US).parse(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)!!)!!.time
        assertTrue(taken in before..System.currentTimeMillis())
        // A tolerance of 1e-4 degrees allows for the rational numbers EXIF stores coordinates in.
        assertEquals(52.5, exif.latLong!![0], 1e-4)
        assertEquals(13.25, exif.latLong!![1], 1e-4)
        // The stand-in's still capture result: 1/50 s at ISO 400 and f/1.8.
        assertEquals(0.02, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0), 1e-6)
        assertEquals(400, exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0))
        assertEquals(1.8, exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0), 1e-6)
    }

    @Test fun aPressBeforeTheCameraIsReadyStillTakesOnePhoto() {
        // The camera starts only once it is allowed, so the press surely comes first.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name)).setup()
        // This press lands while the camera has not started at all.
        rule.onNodeWithContentDescription(app.getString(R.string.camera_shutter)).performClick()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The activity's own permission request is answered by hand with a grant, as the system
        // would deliver it.
        val asked = shadowOf(controller!!.get()).lastRequestedPermission
        controller!!.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue("no photo", pumpUntil { rule.waitForIdle(); photos().isNotEmpty() })
        // Two more seconds pass with nothing to wait for, so a second, duplicated photo would have
        // time to appear before the count.
        pumpUntil(2_000) { rule.waitForIdle(); false }
        assertEquals(1, photos().size)
    }

    @Test fun theTimerCountsDownAndATapCancelsIt() {
        start()
        // One press on the timer button moves it from off to 3 seconds.
        rule.onNodeWithContentDescription(app.getString(R.string.common_timer_off)).performClick()
        assertEquals(3, KameraPlusApp.prefs.timer.value)
        rule.onNodeWithContentDescription(app.getString(R.string.camera_shutter)).performClick()
        rule.onNodeWithContentDescription("3").assertExists()
        // Only the Compose clock moves here; 1.1 s into the count the overlay reads 2, and tapping
        // it cancels.
        rule.mainClock.advanceTimeBy(1_100)
        rule.onNodeWithContentDescription("2").performClick()
        rule.onNodeWithContentDescription("2").assertDoesNotExist()
        // Moves well past where the count would have ended; the following pumpUntil is expected to
        // time out and return false.
        rule.mainClock.advanceTimeBy(3_000)
        assertFalse("shot after the cancel", pumpUntil(3_000) { photos().isNotEmpty() })
    }

    /**
     * Walks the view tree one level at a time from the decor view; the sequence ends when a level
     * has no children, and single() needs exactly one PreviewView.
     */
    private fun viewfinder() = generateSequence(listOf<View>(controller!!.get().window.decorView)) { level ->
        level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<PreviewView>().single()

    @Test fun aTapLocksFocusAndExposureAndASecondTapUnlocks() {
        start()
        val view = viewfinder()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at the same point and time 0 make a tap at one third of the width and
            // height.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.width / 3f, view.height / 3f, 0))
        }
        // The focus runs, then is held for at least 600 ms of feedback before the lock is applied.
        pumpUntil(3_000) { false }
        // The extra 700 ms of looper clock passes the feedback hold however far the 5 ms steps
        // above advanced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // Comparing with true also covers a null request or a missing key.
        assertTrue("not locked", pumpUntil { StandInHal.repeating?.get(CaptureRequest.CONTROL_AE_LOCK) == true })
        // While locked, focus stays in single-shot auto mode in the repeating request.
        assertEquals(CameraMetadata.CONTROL_AF_MODE_AUTO, StandInHal.repeating?.get(CaptureRequest.CONTROL_AF_MODE))
        rule.onNodeWithContentDescription(app.getString(R.string.camera_unlock)).performClick()
        assertTrue("still locked", pumpUntil { StandInHal.repeating?.get(CaptureRequest.CONTROL_AE_LOCK) != true })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_unlock)).assertDoesNotExist()
    }

    @Test fun reviewDeletesTheShotOrKeepsIt() {
        start()
        val shutter = app.getString(R.string.camera_shutter)
        rule.onNodeWithContentDescription(shutter).performClick()
        assertTrue(pumpUntil { shown(app.getString(R.string.camera_keep)) })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_delete)).performClick()
        // After the first press two nodes carry the delete description; pressing the second, index
        // 1, removes the photo.
        rule.onAllNodesWithContentDescription(app.getString(R.string.camera_delete))[1].performClick()
        assertTrue(photos().isEmpty())
        rule.onNodeWithContentDescription(shutter).performClick()
        assertTrue(pumpUntil { shown(app.getString(R.string.camera_keep)) })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_keep)).performClick()
        // Keeping returns to the camera with its shutter showing.
        rule.onNodeWithContentDescription(shutter).assertExists()
        assertEquals(1, photos().size)
    }

    @Test fun aQrCodeInTheFramesOpensItsSheet() {
        val link = "https://example.com/camera"
        // ZXing encodes the link into a 300 by 300 module matrix.
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300)
        StandInHal.picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            // Pixel index i maps to x = i % 400 and y = i / 400; columns 50 to 349 take the matrix
            // shifted left by 50, so i = 4060 (x 60, y 10) reads matrix[10, 10], and the side
            // margins stay white.
            setPixels(IntArray(400 * 300) { i -> if (i % 400 in 50 until 350 && matrix[i % 400 - 50, i / 400]) Color.BLACK else Color.WHITE }, 0, 400, 0, 0, 400, 300)
        }
        val browser = ComponentName("com.example.browser", "Browser")
        // An activity taking https VIEW intents is registered, so the link has something to open
        // it.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        try {
            start()
            val code = QrCode.parse(link)
            // The pill's description is built from the parsed code the same way the screen labels
            // it: kind string, colon, short form.
            val pill = app.getString(code.kind) + ": " + code.short
            assertTrue("no code", pumpUntil { shown(pill) })
            rule.onNodeWithContentDescription(pill).performClick()
            for (id in listOf(R.string.qr_action_open, R.string.qr_copy, R.string.qr_cancel)) assertTrue(app.getString(id), shown(app.getString(id)))
        } finally {
            // StandInHal is shared across tests, so the coded picture is replaced by a blank 1 by
            // 1 bitmap even when an assertion fails.
            StandInHal.picture = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

    /** Another app's files, which it lets the camera write. */
    class CallerFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Serves cache-directory files by the URI's last segment; parseMode turns the caller's
         * mode, such as "w", into the matching open flags.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * The remaining operations are not used here and return null or 0.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun capture(output: Uri?): Intent {
        // An image-capture request to CaptureActivity, with EXTRA_OUTPUT only when a target URI is
        // given.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClassName(app, CaptureActivity::class.java.name)
        output?.let { intent.putExtra(MediaStore.EXTRA_OUTPUT, it) }
        val started = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup()
        assertTrue(pumpUntil { StandInHal.frameNumber.get() > 10 })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_shutter)).performClick()
        // Keeping a shot in review is what finishes the activity with its result.
        assertTrue("no review", pumpUntil { shown(app.getString(R.string.camera_keep)) })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_keep)).performClick()
        assertTrue("not done", pumpUntil { started.get().isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(started.get()).resultCode)
        // The result intent is read first, then the activity is torn down before it is returned.
        return shadowOf(started.get()).resultIntent.also { started.pause().stop().destroy() }
    }

    @Test fun imageCaptureReturnsWhatTheCallerAskedFor() {
        // Registering the provider under this authority routes the caller's content URI to
        // CallerFiles.
        Robolectric.buildContentProvider(CallerFiles::class.java).create(ProviderInfo().apply { authority = "com.example.caller.files" })
        val output = Uri.parse("content://com.example.caller.files/photo.jpg")
        assertEquals(output, capture(output).data)
        val written = File(app.cacheDir, "photo.jpg").readBytes()
        // The written file starts with the JPEG start-of-image marker; masking with 0xFF turns
        // signed bytes such as -1 into 255.
        assertEquals(listOf(0xFF, 0xD8), written.take(2).map { it.toInt() and 0xFF })
        // With a target given, nothing is added to the media store.
        assertTrue(photos().isEmpty())
        // Without a place to write to, the photo is kept and comes back small as well.
        val result = capture(null)
        assertEquals(photos().single().lastPathSegment, result.data!!.lastPathSegment)
        // The small copy comes back as a Bitmap in the "data" extra, 320 pixels wide.
        assertEquals(320, result.getParcelableExtra("data", Bitmap::class.java)!!.width)
    }

    /**
     * Same listing as photos(), over the video collection.
     */
    private fun videos(): List<Uri> = app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { c ->
        List(c.count) { c.moveToNext(); android.content.ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) }
    }

    /** Video mode with the encoder, by default without the steady pipeline. */
    private fun videoMode(steady: Steadiness = Steadiness.Off) {
        KameraPlusApp.prefs.setMode(Mode.Video)
        KameraPlusApp.prefs.steady.value = steady
        // Every caller runs this before the activity is built, so the mode and steadiness are
        // already set when the screen reads them.
        StandInEncoder.install()
    }

    /** Presses record and lets the focus lock that comes first (600 ms at least) take its time. */
    private fun record() {
        rule.onNodeWithContentDescription(app.getString(R.string.camera_record)).performClick()
        // One real second for the camera threads, then 700 ms of looper clock to cover the focus
        // lock that comes first.
        pumpUntil(1_000) { false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    @Test fun theMicrophoneIsAskedForOnce() {
        videoMode()
        start()
        record()
        // The microphone request shows up as a started activity carrying the permission-request
        // action.
        val asked = shadowOf(controller!!.get()).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.action)
        // The "micAsked" preference records that the request was made, which is what keeps it from
        // being made again.
        assertTrue(KameraPlusApp.prefs.preferences.getBoolean("micAsked", false))
        // The first press only asks and does not start recording.
        assertTrue(!shown(app.getString(R.string.camera_stop)))
        // Unanswered, the next press records without sound.
        record()
        assertTrue("not recording", pumpUntil { shown(app.getString(R.string.camera_stop)) })
        // Null means the second press started no further request.
        assertEquals(null, shadowOf(controller!!.get()).nextStartedActivityForResult)
        // Stopped so the recording ends before the activity is torn down.
        rule.onNodeWithContentDescription(app.getString(R.string.camera_stop)).performClick()
    }

    @Test fun aRecordingCountsItsSecondsAndStopSavesIt() {
        videoMode()
        // Marking the microphone as already asked skips the request, so the first press records.
        KameraPlusApp.prefs.preferences.edit().putBoolean("micAsked", true).commit()
        start()
        recordsASecondAndSaves()
    }

    /** Records until the seconds count 0:01, stops, and finds the saved video in the media store. */
    private fun recordsASecondAndSaves() {
        record()
        // The counter shows 0:01 once a second of recording has passed.
        assertTrue("no seconds", pumpUntil { rule.onAllNodesWithText("0:01").fetchSemanticsNodes().isNotEmpty() })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_stop)).performClick()
        assertTrue("not saved", pumpUntil { rule.onAllNodesWithText(app.getString(R.string.camera_video_saved)).fetchSemanticsNodes().isNotEmpty() })
        // The single saved video holds at least StandInEncoder.FRAME_BYTES bytes.
        assertTrue(app.contentResolver.openInputStream(videos().single())!!.use { it.readBytes().size } >= StandInEncoder.FRAME_BYTES)
    }

    @Test fun smoothVideoRecordsThroughTheSteadyEffect() {
        videoMode(Steadiness.Smooth)
        KameraPlusApp.prefs.preferences.edit().putBoolean("micAsked", true).commit()
        start()
        // With Smooth steadiness the viewfinder is shown enlarged, with a horizontal scale of
        // 1.25.
        assertEquals(1.25f, viewfinder().scaleX)
        recordsASecondAndSaves()
    }

    @Test fun videoCaptureStopsAtTheCallersLimitAndReturnsItsUri() {
        videoMode()
        Robolectric.buildContentProvider(CallerFiles::class.java).create(ProviderInfo().apply { authority = "com.example.caller.files" })
        val output = Uri.parse("content://com.example.caller.files/clip.mp4")
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).setClassName(app, CaptureActivity::class.java.name)
            .putExtra(MediaStore.EXTRA_OUTPUT, output).putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1)
        val started = Robolectric.buildActivity(CaptureActivity::class.java, intent).setup()
        assertTrue(pumpUntil { StandInHal.frameNumber.get() > 10 })
        // Set after setup but before the press, so the recording starts without a microphone
        // request.
        KameraPlusApp.prefs.preferences.edit().putBoolean("micAsked", true).commit()
        record()
        // No stop: the recording ends at the second the caller allows, and waits for review.
        assertTrue("no review", pumpUntil { shown(app.getString(R.string.camera_keep)) })
        rule.onNodeWithContentDescription(app.getString(R.string.camera_keep)).performClick()
        assertTrue("not done", pumpUntil { started.get().isFinishing })
        assertEquals(output, shadowOf(started.get()).resultIntent.data)
        // The clip is written through CallerFiles into the cache directory, and none goes to the
        // media store.
        assertTrue(File(app.cacheDir, "clip.mp4").length() >= StandInEncoder.FRAME_BYTES)
        assertTrue(videos().isEmpty())
        // This test's controller is its own, so it is torn down here and not in unplug().
        started.pause().stop().destroy()
    }
}
