/*
 * Undoes a lifecycle-bound camera effect when it leaves composition, by detaching its observer and
 * then calling Where.stop.
 */
package app.kompakt.cameraplus.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.kompakt.cameraplus.Where

    internal class CameraObserverDisposable(
        val owner: LifecycleOwner,
        val watch: LifecycleObserver,
        val context: Context
    ) : DisposableEffectResult {
        override fun dispose() {
            // The observer is removed before Where.stop, so no further lifecycle callbacks reach
            // it during the stop.
            owner.lifecycle.removeObserver(watch)
            Where.stop(context)
        }
    }
