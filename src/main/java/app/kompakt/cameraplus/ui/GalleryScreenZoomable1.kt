/*
 * Loads the 2448-size bitmap of a shot into a state once, and only when it is wanted.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs

internal suspend fun loadSharpBitmap(sharpWanted: Boolean, shot: Shot, sharp: MutableState<ImageBitmap?>) {
    if (!sharpWanted) { return }
    // A null load leaves the state empty, so a later call tries again.
    if (sharp.value != null) { return }
    val bmp = Thumbs.of(shot, 2448)
    sharp.value = bmp?.asImageBitmap()
}
