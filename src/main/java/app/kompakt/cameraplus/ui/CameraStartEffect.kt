/*
 * Runs as a Compose disposable effect on the camera screen. It first clears three Boolean flags,
 * then obtains the camera provider's future and registers a
 * CameraStartTask listener on it that runs on the main thread. The
 * listener receives the request, mode, preview view, recorder, use cases and many UI states. Each
 * run creates a fresh BooleanRef and ObjectRef that the listener and the returned
 * CameraPreviewDisposable both hold, so disposal sees whatever the listener stored in them.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.compose.ui.graphics.ImageBitmap
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt
import kotlin.jvm.internal.Ref

/** Disposable effect that binds the camera once the camera provider is ready. */
class CameraStartEffect(
    @JvmField val context: Context,
    @JvmField val ready: MutableState<Boolean>,
    @JvmField val flowing: MutableState<Boolean>,
    @JvmField val broken: MutableState<Boolean>,
    @JvmField val request: Request?,
    @JvmField val mode: Mode,
    @JvmField val live: LiveExposure,
    @JvmField val view: PreviewView,
    @JvmField val recorder: Recorder,
    @JvmField val owner: LifecycleOwner,
    @JvmField val steadiness: MutableState<Steadiness>,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val maxIso: MutableIntState,
    @JvmField val viewfinder: MutableState<Preview?>,
    @JvmField val paused: MutableState<Boolean>,
    @JvmField val videoLive: MutableState<LiveExposure?>,
    @JvmField val tilt: MutableState<Tilt>,
    @JvmField val video: MutableState<VideoCapture<Recorder>?>,
    @JvmField val stopMessage: String,
    @JvmField val status: MutableState<String?>,
    @JvmField val capture: ImageCapture,
    @JvmField val analysis: ImageAnalysis,
    @JvmField val camera: MutableState<Camera?>,
    @JvmField val steady: MutableState<Steady?>,
    @JvmField val failureMessage: String,
    @JvmField val recording: MutableState<Recording?>,
    @JvmField val picture: MutableState<ImageBitmap?>
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // These three flags are reset to false on every run of the effect, before the listener
        // exists, so they never carry a true value over from an earlier run.
        ready.value = false
        flowing.value = false
        broken.value = false
        // New holders are made for each run rather than kept as fields, so a later run never
        // shares them with an earlier one.
        val disposed = Ref.BooleanRef()
        val steadyRef = Ref.ObjectRef<Steady?>()
        // This executor is passed into the listener as an argument; the registration below obtains
        // the main executor again on its own.
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val future = ProcessCameraProvider.getInstance(context)
        // The listener fires once the future completes, on the main executor, so any work it does
        // on views or states runs on the UI thread.
        future.addListener(
            CameraStartTask(
                disposed, future, request, steadyRef, mode, live, view, recorder, owner,
                steadiness, busy, context, mainExecutor, flowing, maxIso, viewfinder, paused, videoLive,
                tilt, video, stopMessage, status, capture, analysis, camera, steady, ready, failureMessage, broken
            ),
            ContextCompat.getMainExecutor(context)
        )
        // The dispose result gets the same disposed, steadyRef and future objects that the listener
        // holds, which lets cleanup act on what the listener recorded.
        return CameraPreviewDisposable(disposed, steadyRef, scope, view, recording, future, steady, picture)
    }
}
