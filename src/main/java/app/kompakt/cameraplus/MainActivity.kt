/*
 * Entry activity that hides the status bar, handles launch intents and then shows the KameraPlus
 * content. A video-camera intent switches the stored mode to video before the content is composed.
 * A USB-attach intent sets openImport, whether it arrives at launch or through onNewIntent.
 */
package app.kompakt.cameraplus

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideStatusBar(this)
        if (intent?.action == MediaStore.INTENT_ACTION_VIDEO_CAMERA) {
            // Set before setContent, so the first composition already sees video mode.
            KameraPlusApp.prefs.mode = Mode.Video
        }
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) openImport.value = true
        setContent { KameraPlus() }
    }

    // a USB device attached while the app is already open: open the import
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) openImport.value = true
    }

    override fun onResume() {
        super.onResume()
        // Hidden again on every resume, not only when the activity is created.
        hideStatusBar(this)
    }

    override fun onStop() {
        super.onStop()
        Locked.open.value = false // lock again when leaving
        Where.stop(this) // stop location updates when leaving
    }
}
