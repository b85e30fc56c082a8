/*
 * Records each emitted bar visibility under barKey in barSeen and mirrors it into hasBar.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

class BarSeenCollector(val barKey: Int, val hasBar: MutableState<Boolean>) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        barSeen.put(barKey, value)
        hasBar.value = value
    }
}
