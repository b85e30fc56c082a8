/*
 * Tracks which screen is shown and which album is selected, as Compose state that triggers
 * recomposition when it changes.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

class Nav {
    /** The back stack; it always keeps at least the first screen. */
    val stack = mutableStateListOf<Screen>(Screen.Camera)

    val albumState = mutableStateOf<Album?>(null)

    fun open(s: Screen) { stack += s }

    /**
     * Does nothing when only the initial screen remains.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
}
