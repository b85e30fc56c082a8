/*
 * Tracks which screen is shown and which album is selected, as Compose state that triggers
 * recomposition when it changes.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import app.kompakt.cameraplus.Albums

class Nav {
    /** The back stack; it always keeps at least the first screen. */
    val stack = mutableStateListOf<Screen>(Screen.Camera)

    /** The id of the album that Screen.Album shows. */
    val albumState = mutableStateOf<String?>(null)

    fun open(s: Screen) { stack += s }

    fun openAlbum(row: Row) { albumState.value = row.id; open(Screen.Album) }
    fun openCameraSettings() = open(Screen.Video)
    fun openPrivacyPolicy() = open(Screen.Privacy)
    fun openTerms() = open(Screen.Terms)
    fun openLicences() = open(Screen.Licences)
    fun openCoffee() = open(Screen.Coffee)
    fun openAbout() = open(Screen.About)
    fun toAdd() = open(Screen.Import)
    fun toAlbums() = open(Screen.Albums)

    /** Deletes the album [id] and leaves the screen that showed it. */
    fun deleteAlbum(id: String) {
        Albums.save(Albums.all.value.filter { it.id != id })
        back()
    }

    /**
     * Does nothing when only the initial screen remains.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
}
