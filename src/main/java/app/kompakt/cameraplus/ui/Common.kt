/*
 * The shared kit of the app's screens: headers, rows, keys, icons and the tap that they all use,
 * drawn black on white.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** A tap with [label] as its action's name for accessibility, and no ripple, which an e-ink
 *  screen can't show. */
fun Modifier.tap(label: String, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(null, null, enabled, label, Role.Button, onClick)
