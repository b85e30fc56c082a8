package app.kompakt.cameraplus.ui

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.QrReader
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs
import app.kompakt.cameraplus.host.FakeMediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The viewer's look for a QR code in a photo, over pixels that Android's own decoder gives. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerQrTest {
    @Test fun aPhotoHoldingAQrCodeGivesItsCodeAndOneWithoutGivesNone() {
        val app = RuntimeEnvironment.getApplication()
        FakeMediaStore.install()
        fun photo(text: String?): Shot {
            val picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            if (text != null) {
                val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
                for (x in 0 until 300) for (y in 0 until 300) if (matrix[x, y]) picture.setPixel(50 + x, 50 + y, Color.BLACK)
            }
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "qr.jpg"); put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera") })!!
            app.contentResolver.openOutputStream(uri)!!.use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return Shot(uri, false, 0, 0, true, "DCIM/Camera/")
        }
        // The photo decoded as the viewer decodes it, here on the test's thread.
        fun code(shot: Shot) = Thumbs.photo(shot.uri, 1600)?.let { QrReader.find(it) }?.let { QrCode.parse(it) }
        assertEquals("https://example.com/kompakt", (code(photo("https://example.com/kompakt")) as QrCode.Link).url)
        assertNull(code(photo(null)))
    }
}
