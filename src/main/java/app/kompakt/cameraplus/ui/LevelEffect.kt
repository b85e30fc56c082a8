/*
 * Builds the start and teardown of a Compose disposable effect, chosen by kind. Kinds 0 and 1
 * create a Gravity whose samples go through a LevelStateUpdate into the shared state, start it
 * against the lifecycle owner, and return a LevelDisposable that stops it. Any other kind adds a
 * lifecycle observer built from the context and state, and returns a result holding all three for
 * disposal.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.kompakt.cameraplus.Gravity
import app.kompakt.cameraplus.Where

class LevelEffect(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val state: MutableState<Any?>,
    private val kind: Int
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Takes owner before context and fixes kind at 2, which matches neither 0 nor 1, so it always
     * takes the observer branch.
     */
    constructor(owner: LifecycleOwner, context: Context, state: MutableState<Any?>) : this(context, owner, state, 2)

    override fun invoke(
        scope: DisposableEffectScope
    ): DisposableEffectResult = when (kind) {
        // Kind 0 uses update mode 0, which stores a rounded roll angle in degrees; the Gravity is
        // started before it is wrapped, so dispose can stop it.
        0 -> Gravity(context, LevelStateUpdate(0, state)).apply { start(owner) }.let {
            LevelDisposable(it, 0)
        }
        // Kind 1 uses update mode 2 instead, which stores a Tilt built from the same
        // three-component samples.
        1 -> Gravity(context, LevelStateUpdate(2, state)).apply { start(owner) }.let {
            LevelDisposable(it, 1)
        }
        else -> {
            // Starts location on each start while enabled, and stops it on each stop.
            val observer = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_START && state.value as Boolean) Where.start(context)
                else if (e == Lifecycle.Event.ON_STOP) Where.stop(context)
            }
            // Already started while enabled: the observer would miss the start event
            if (state.value as Boolean && owner.lifecycle.currentState >= Lifecycle.State.STARTED) {
                Where.start(context)
            }
            // The observer is added only after the manual start check, so it sees only later
            // lifecycle events.
            owner.lifecycle.addObserver(observer)
            // The result is given owner, observer and context for its dispose step.
            CameraObserverDisposable(owner, observer, context)
        }
    }
}
