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
class CameraScreenKtExternalSyntheticLambda16(
    @JvmField val context: Context,
    @JvmField val state: MutableState<Boolean>,
    @JvmField val state1: MutableState<Boolean>,
    @JvmField val state2: MutableState<Boolean>,
    @JvmField val request: Request?,
    @JvmField val mode: Mode,
    @JvmField val exposure: LiveExposure,
    @JvmField val previewView: PreviewView,
    @JvmField val recorder: Recorder,
    @JvmField val owner: LifecycleOwner,
    @JvmField val state3: MutableState<Steadiness>,
    @JvmField val state4: MutableState<Boolean>,
    @JvmField val intState: MutableIntState,
    @JvmField val state6: MutableState<Preview?>,
    @JvmField val state7: MutableState<Boolean>,
    @JvmField val state8: MutableState<LiveExposure?>,
    @JvmField val state9: MutableState<Tilt>,
    @JvmField val state10: MutableState<VideoCapture<Recorder>?>,
    @JvmField val text: String,
    @JvmField val state11: MutableState<String?>,
    @JvmField val capture: ImageCapture,
    @JvmField val analysis: ImageAnalysis,
    @JvmField val state12: MutableState<Camera?>,
    @JvmField val state13: MutableState<Steady?>,
    @JvmField val text1: String,
    @JvmField val state14: MutableState<Recording?>,
    @JvmField val state15: MutableState<ImageBitmap?>
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // These three flags are reset to false on every run of the effect, before the listener
        // exists, so they never carry a true value over from an earlier run.
        state.value = false
        state1.value = false
        state2.value = false
        // New holders are made for each run rather than kept as fields, so a later run never
        // shares them with an earlier one.
        val ref = Ref.BooleanRef()
        val ref1 = Ref.ObjectRef<Steady?>()
        // This executor is passed into the listener as an argument; the registration below obtains
        // the main executor again on its own.
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val future = ProcessCameraProvider.getInstance(context)
        // The listener fires once the future completes, on the main executor, so any work it does
        // on views or states runs on the UI thread.
        future.addListener(
            CameraStartTask(
                ref, future, request, ref1, mode, exposure, previewView, recorder, owner,
                state3, state4, context, mainExecutor, state1, intState, state6, state7, state8,
                state9, state10, text, state11, capture, analysis, state12, state13, state, text1, state2
            ),
            ContextCompat.getMainExecutor(context)
        )
        // The dispose result gets the same ref, ref1 and future objects that the listener holds,
        // which lets cleanup act on what the listener recorded.
        return CameraPreviewDisposable(ref, ref1, scope, previewView, state14, future, state13, state15)
    }
}
