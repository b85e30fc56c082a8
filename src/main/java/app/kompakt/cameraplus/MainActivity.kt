/*
 * Entry activity that hides the status bar, handles launch intents and then shows the KameraPlus
 * content. A video-camera intent switches the stored mode to video before the content is composed.
 * A USB-attach intent sets openImport, whether it arrives at launch or through onNewIntent.
 *
 * Picks the visible screen from a navigation stack kept in Nav. App draws only the top entry, and
 * the system back gesture pops entries while more than one remains. Any code can set the global
 * openImport flag to force the import screen, which App consumes once and clears. hideStatusBar is
 * a separate Activity helper for full-screen display.
 */
package app.kompakt.cameraplus

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.kompakt.cameraplus.ui.AboutScreen
import app.kompakt.cameraplus.ui.AlbumsScreen
import app.kompakt.cameraplus.ui.CameraScreen
import app.kompakt.cameraplus.ui.CoffeeScreen
import app.kompakt.cameraplus.ui.DocScreen
import app.kompakt.cameraplus.ui.Document
import app.kompakt.cameraplus.ui.GalleryScreen
import app.kompakt.cameraplus.ui.ImportScreen
import app.kompakt.cameraplus.ui.Nav
import app.kompakt.cameraplus.ui.Screen
import app.kompakt.cameraplus.ui.SettingsScreen
import app.kompakt.cameraplus.ui.VideoScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideStatusBar()
        if (intent?.action == MediaStore.INTENT_ACTION_VIDEO_CAMERA) {
            // Set before setContent, so the first composition already sees video mode.
            KameraPlusApp.prefs.setMode(Mode.Video)
        }
        if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) openImport.value = true
        setContent(content = KameraPlus)
    }

    // a USB device attached while the app is already open: open the import
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) openImport.value = true
    }

    override fun onResume() {
        super.onResume()
        // Hidden again on every resume, not only when the activity is created.
        hideStatusBar()
    }

    override fun onStop() {
        super.onStop()
        Locked.open.value = false // lock again when leaving
        Where.stop(this) // stop location updates when leaving
    }
}

/**
 * The themed app body: ThemeMMD around App with one remembered Nav, held by the singletons in
 * AppLambdas.
 */
@Suppress("UNCHECKED_CAST")
val KameraPlus get() = AppLambdas.lambda_2 as @Composable () -> Unit

// Set to true to ask the app to bring up the import screen.
val openImport = mutableStateOf(false)

// Shows the screen on top of the navigation stack; back pops it while more than one is open.
@Composable
fun App(nav: Nav) {
  // With a single screen left the handler is disabled, so back falls through to the default system
  // behaviour.
  BackHandler(nav.stack.size > 1) { nav.back() }
  // An import request jumps to the import screen once, then is cleared.
  LaunchedEffect(openImport.value) {
    if (openImport.value) {
      openImport.value = false
      // If Import is already on top nothing changes, so a repeated request neither rebuilds nor
      // duplicates it.
      if (nav.stack.last() != Screen.Import) {
        nav.stack.clear()
        // The rebuilt stack makes back go from Import to Gallery, then to Camera, whatever was
        // open before.
        nav.stack.addAll(listOf(Screen.Camera, Screen.Gallery, Screen.Import))
      }
    }
  }
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // last() needs the stack never to be empty.
    when (nav.stack.last()) {
      Screen.Camera -> CameraScreen(nav)
      Screen.Gallery -> GalleryScreen(nav)
      Screen.Settings -> SettingsScreen(nav)
      Screen.Video -> VideoScreen(nav)
      Screen.About -> AboutScreen(nav)
      Screen.Import -> ImportScreen(nav)
      Screen.Albums -> AlbumsScreen(nav)
      // Album reuses the gallery, limited to the album currently held in nav.albumState.
      Screen.Album -> GalleryScreen(nav, nav.albumState.value)
      Screen.Privacy -> DocScreen(Document.Privacy, nav)
      Screen.Terms -> DocScreen(Document.Terms, nav)
      Screen.Licences -> DocScreen(Document.Licences, nav)
      Screen.Coffee -> CoffeeScreen(nav)
    }
  }
}

// Swipe-to-reveal stays available if needed; only the status bar is hidden.
fun ComponentActivity.hideStatusBar() {
  val bars = WindowCompat.getInsetsController(window, window.decorView)
  bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
  bars.hide(WindowInsetsCompat.Type.statusBars())
}
