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

    /** The id of the album that Screen.Album shows. */
    val albumState = mutableStateOf<String?>(null)

    fun open(s: Screen) { stack += s }

    /** Opens [row]'s album; a row without an id goes back. */
    fun openAlbum(row: Row) { PagingLambda18(3, row, this)() }
    fun openCameraSettings() = open(Screen.Video)
    fun openPrivacyPolicy() = open(Screen.Privacy)
    fun openTerms() = open(Screen.Terms)
    fun openLicences() = open(Screen.Licences)
    fun openCoffee() = open(Screen.Coffee)
    fun openAbout() = open(Screen.About)
    fun toAdd() = open(Screen.Import)
    fun toAlbums() = open(Screen.Albums)

    /**
     * Does nothing when only the initial screen remains.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
}
