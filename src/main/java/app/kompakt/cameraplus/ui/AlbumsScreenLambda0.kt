/*
 * An action on the album name being typed, for the accessibility actions on its field (as
 * EditTextActions #0 builds them): kind 24 drops the last letter, kind 25 clears the name.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

class AlbumsScreenLambda0(private val kind: Int, private val state: MutableState<String>) : () -> Boolean {
    override fun invoke(): Boolean {
        state.value = if (kind == 24) state.value.dropLast(1) else ""
        return true
    }
}
