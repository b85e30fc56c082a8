/*
 * An action on the PIN being typed, for the pad's delete key and the accessibility actions on its
 * digits (as EditTextActions #1 builds them): kind 4 drops the last digit, kind 6 clears them all.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

class PinPadLambda6(private val kind: Int, private val state: MutableState<String>) : () -> Boolean {
    override fun invoke(): Boolean {
        state.value = if (kind == 4) state.value.dropLast(1) else ""
        return true
    }
}
