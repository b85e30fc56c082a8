/*
 * Both callbacks ignore their argument and only increment the shared Compose int state, so every
 * delivered result shows up as a counter change.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableIntState

internal class CounterCallback(
    private val counter: MutableIntState
) : (Map<String, Boolean>) -> Unit {
    override fun invoke(results: Map<String, Boolean>) {
        counter.intValue++
    }
}

internal class ToggleCounterCallback(
    private val counter: MutableIntState
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        counter.intValue++
    }
}
