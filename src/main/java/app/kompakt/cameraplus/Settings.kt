/*
 * The camera settings that Prefs keeps by name (a renamed constant resets its setting).
 */
package app.kompakt.cameraplus

/** Photos or videos. */
enum class Mode { Photo, Video }

/** The flash for stills: off, when the camera finds it dark, or always. */
enum class Flash { Off, Auto, Light }

/** Video stabilization: none, the camera's own, or the app's steady-cam pipeline. */
enum class Steadiness { Off, Standard, Smooth }

/** Video focus and exposure: locked when recording starts, or following the scene. */
enum class VideoFocus { Locked, Continuous }

/** Video resolution: 720p, 1080p or 4K. */
enum class VideoSize { Hd, FullHd, Uhd }
