/*
 * The camera settings that Prefs keeps by name (a renamed constant resets its setting).
 */
package app.kompakt.cameraplus

import androidx.annotation.StringRes

/** Photos or videos. */
enum class Mode { Photo, Video }

/** The flash for stills: off, when the camera finds it dark, or always. */
enum class Flash { Off, Auto, Light }

/** Video stabilization: none, the camera's own, or the app's steady-cam pipeline. */
enum class Steadiness(@StringRes val label: Int) {
    Off(R.string.settings_steady_off),
    Standard(R.string.settings_steady_standard),
    Smooth(R.string.settings_steady_smooth),
}

/** Video focus and exposure: locked when recording starts, or following the scene. */
enum class VideoFocus(@StringRes val label: Int) {
    Locked(R.string.settings_focus_locked),
    Continuous(R.string.settings_focus_continuous),
}

/** Video resolution: 720p, 1080p or 4K. */
enum class VideoSize(@StringRes val label: Int) {
    Hd(R.string.settings_size_hd),
    FullHd(R.string.settings_size_full_hd),
    Uhd(R.string.settings_size_uhd),
}
