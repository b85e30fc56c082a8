/*
 * Starts the back camera on whatever thread runs the task, blocking until the camera provider is
 * ready, then builds a preview and a 30 fps video use case and binds them, together with either
 * the steady-cam effect or the still-capture use cases, to the lifecycle owner. The steady-cam
 * decision is made first and kept in the shared steadyRef, because the stabilization flag, the
 * per-session exposure listener and the final preview scale all read it. If binding with the
 * effect fails, the effect is dropped and the plain pipeline is bound instead. Results go into
 * Compose state holders, and callbacks that fire later post their updates through the executor and
 * do nothing once the cancelled flag is set. Any uncaught failure is logged and shown as the
 * failure message.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.util.Log
import android.util.Range
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Shots
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref
import java.util.concurrent.Executor

/**
 * Starts the back camera once the provider is ready: builds the preview and video use cases,
 * optionally with the steady-cam effect, binds them to [owner] and publishes the results to the
 * UI state. On failure, flags the error for the UI.
 */
@OptIn(ExperimentalCamera2Interop::class)
internal class CameraStartTask(
    private val cancelled: Ref.BooleanRef,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val request: Request?,
    private val steadyRef: Ref.ObjectRef<Steady?>,
    private val mode: Mode,
    private val live: LiveExposure,
    private val view: PreviewView,
    private val recorder: Recorder,
    private val owner: LifecycleOwner,
    private val steadiness: MutableState<Steadiness>,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val executor: Executor,
    private val flowing: MutableState<Boolean>,
    private val maxIso: MutableIntState,
    private val viewfinder: MutableState<Preview?>,
    private val paused: MutableState<Boolean>,
    private val videoLive: MutableState<LiveExposure?>,
    private val tilt: MutableState<Tilt>,
    private val video: MutableState<VideoCapture<Recorder>?>,
    private val stopMessage: String,
    private val status: MutableState<String?>,
    private val capture: ImageCapture,
    private val analysis: ImageAnalysis,
    private val cameraRef: MutableState<Camera?>,
    private val steadyState: MutableState<Steady?>,
    private val ready: MutableState<Boolean>,
    private val failureMessage: String,
    private val broken: MutableState<Boolean>,
) : Runnable {
    /**
     * Cancellation is checked only here before work starts; later callbacks check the same flag
     * themselves.
     */
    override fun run() {
        if (cancelled.element) return
        runCatching {
            // Future.get blocks the running thread until the provider is available and throws if
            // the provider future failed, which lands in onFailure below.
            val provider = providerFuture.get()
            // The info comes from the back camera, the one bound below, and it stays null when none
            // is listed, in which case the ISO, lens and stabilization lookups below fall back to
            // their defaults.
            val cameraInfo = CameraSelector.DEFAULT_BACK_CAMERA.filter(provider.availableCameraInfos).firstOrNull()
            val limited = request.let { it is Request.Video && (it.limitMs > 0 || it.limitBytes > 0) }
            // Smooth video without size or time limits goes through the
            // steady-cam pipeline on API 31+.
            val steady = if (mode == Mode.Video && steadiness.value == Steadiness.Smooth &&
                    !busy.value && !limited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                // If constructing Steady throws, the result is null and the task continues with
                // the plain video pipeline; the lens is assigned only when camera info exists.
                runCatching { Steady(context).apply { cameraInfo?.let { lens = steadyLens(it) } } }.getOrNull()
            } else {
                null
            }
            // Published before the use cases are built because canStabilize and the session
            // exposure listener below read steadyRef rather than the local value.
            steadyRef.element = steady
            // 16:9 for video, 4:3 for stills.
            val preview = Preview.Builder()
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setAspectRatioStrategy(
                            if (mode == Mode.Video) {
                                AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                            } else {
                                AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                            },
                        )
                        .build(),
                ).apply {
                    if (mode == Mode.Video) {
                        // The shared exposure object listens to preview session captures; its
                        // frame count is cleared so this binding starts counting from zero.
                        Camera2Interop.Extender(this).setSessionCaptureCallback(live)
                        live.frames = 0
                        // The flowing callback fires off the main path, so the state change is
                        // posted through the executor and skipped after cancellation.
                        @Suppress("UNCHECKED_CAST")
                        live.flowing = CameraScreenLambda29(executor, cancelled, flowing as MutableState<Any?>, 0)::invoke
                    }
                    // Highest ISO the sensor reports, 2400 when unknown.
                    maxIso.intValue = cameraInfo?.let { info ->
                        runCatching {
                            // The camera2 sensitivity range upper bound is used, so a range of 100
                            // to 3200 stores 3200; a missing key or a lookup error falls through
                            // to the default.
                            Camera2CameraInfo.from(info)
                                .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                                ?.upper
                        }.getOrNull()
                    } ?: 2400
                }
                .build().apply {
                    // The preview renders into the view's surface provider, and view scaling is
                    // applied after binding.
                    setSurfaceProvider(view.surfaceProvider)
                }
            viewfinder.value = preview
            // A new preview has just been created on the view's surface, so the viewfinder is not paused.
            paused.value = false
            view.scaleType = PreviewView.ScaleType.FILL_CENTER
            // Clears any earlier binding so the use cases below can be bound fresh.
            provider.unbindAll()
            val stabilizationSupported = cameraInfo?.let {
                runCatching {
                    // Any error from the capability query is treated as no stabilization support.
                    Recorder.getVideoCapabilities(it).isStabilizationSupported
                }.getOrNull()
            } ?: false
            // Reports support independently of whether this session turns stabilization on.
            Shots.stabilizes.value = stabilizationSupported
            // Standard asks for stabilization; Smooth falls back to it when
            // the steady-cam pipeline isn't running.
            val canStabilize = stabilizationSupported &&
                (steadiness.value == Steadiness.Standard ||
                    (steadiness.value == Steadiness.Smooth && steadyRef.element == null))
            // Worked case: support reported and Smooth chosen while the effect is running gives
            // false, because the effect handles smoothing; with support missing the result is
            // always false.
            val use = VideoCapture.Builder(recorder)
                .setTargetFrameRate(Range(30, 30))
                .setVideoStabilizationEnabled(canStabilize).apply {
                    Camera2Interop.Extender(this).setSessionCaptureCallback(
                        LiveExposure(steadyRef.element?.facts).also {
                            videoLive.value = it
                        },
                    )
                }
                .build().apply { targetRotation = tilt.value.surfaceRotation }
            // Rotation follows the current tilt at build time only.
            video.value = use
            val selector = CameraSelector.DEFAULT_BACK_CAMERA
            val camera = if (mode == Mode.Video && steady != null) {
                // Report steady-cam pipeline errors to the UI.
                steady.onError = { e ->
                    if (!cancelled.element) {
                        // The UI message is the stop text followed by the cause's message when it
                        // is not blank, otherwise the exception's own message, and just the stop
                        // text when both are null.
                        executor.execute {
                            busy.value = false
                            status.value = stopMessage +
                                (e.cause?.message?.takeIf(String::isNotBlank) ?: e.message).orEmpty()
                        }
                    }
                }
                // The effect is attached through a use case group, so both use cases share its
                // processed stream.
                runCatching {
                    provider.bindToLifecycle(
                        owner,
                        selector,
                        UseCaseGroup.Builder()
                            .addUseCase(preview)
                            .addUseCase(use)
                            .addEffect(steady.effect)
                            .build(),
                    )
                }.getOrElse {
                    // Drop the effect and bind the plain video pipeline instead.
                    steady.release()
                    // Cleared so the stored steady state and the preview scale below reflect the
                    // plain pipeline.
                    steadyRef.element = null
                    // Removes whatever the failed bind may have left attached before binding
                    // again.
                    provider.unbindAll()
                    executor.execute {
                        if (!cancelled.element) {
                            busy.value = false
                        }
                    }
                    // This retry is unguarded; if it throws, the whole start is reported as
                    // failed.
                    provider.bindToLifecycle(owner, selector, preview, use)
                }
            } else if (mode == Mode.Video) {
                provider.bindToLifecycle(owner, selector, preview, use)
            } else {
                // Stills fall back to binding without analysis.
                runCatching {
                    // Preview, still capture and analysis are tried together first.
                    provider.bindToLifecycle(owner, selector, preview, capture, analysis)
                }.getOrElse {
                    provider.unbindAll()
                    // If this reduced binding also throws, the outer handler reports the failure.
                    provider.bindToLifecycle(owner, selector, preview, capture)
                }
            }
            // Published only after a successful bind, so the UI never sees a camera from a failed
            // attempt.
            cameraRef.value = camera
            Shots.lens = lensOf(camera)
            steadyState.value = steadyRef.element
            // Zoom the preview in while the steady-cam effect is active.
            view.scaleX = if (steadyRef.element != null) 1.25f else 1f
            view.scaleY = if (steadyRef.element != null) 1.25f else 1f
            // The observer is tied to the owner's lifecycle and mirrors whether the camera is open
            // into the UI state.
            @Suppress("UNCHECKED_CAST")
            camera.cameraInfo.cameraState.observe(owner, ObserverAdapter(LevelStateUpdate(3, ready as MutableState<Any?>)))
        }.onFailure { e ->
            Log.w("CompactCamera", "The camera couldn't start", e)
            // Any exception from provider access, use case setup or the final binds ends here, so
            // partial results set earlier may remain.
            broken.value = true
            status.value = failureMessage
        }
    }
}
