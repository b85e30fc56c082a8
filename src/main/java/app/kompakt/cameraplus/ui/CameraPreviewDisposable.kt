/*
 * Tears down the camera preview when its effect leaves composition. It marks the effect disposed,
 * finishes and closes any active recording, unbinds all camera use cases, releases the stabilizer
 * and clears the shared state.
 */
package app.kompakt.cameraplus.ui

import android.os.SystemClock
import android.view.View

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.SteadyTask

import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

internal class CameraPreviewDisposable(
    val disposed: Ref.BooleanRef,
    val stabilizer: Ref.ObjectRef<Steady?>,
    scope: DisposableEffectScope,
    val view: PreviewView,
    val recording: MutableState<Recording?>,
    val future: ListenableFuture<ProcessCameraProvider>,
    val steady: MutableState<Steady?>,
    val picture: MutableState<ImageBitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set before any resource is released.
        disposed.element = true

        // Only while a recording is active, a final SteadyTask is posted to the Steady's gl queue.
        // It carries the current elapsed time and true, and it is queued ahead of close and
        // release.
        if (recording.value != null) stabilizer.element?.let { steady ->
            steady.gl.post(
                SteadyTask(
                    steady,
                    SystemClock.elapsedRealtimeNanos(),
                    true
                )
            )
        }
        recording.value?.close()
        recording.value = null

        // future.get() blocks until the provider is available. Any failure there is caught so
        // that teardown continues.
        runCatching { future.get().unbindAll() }

        stabilizer.element?.release()

        steady.value = null
        picture.value = null

        // Resets any scaling that was applied to the preview view.
        view.scaleX = 1f
        view.scaleY = 1f
    }
}
