/*
 * Launches the permission request for all listed permissions, but only while allowed is false.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

internal fun askIfNotAllowed(
    ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    all: Array<String>,
    allowed: State<Boolean>
) {
    if (!allowed.value) ask.launch(all)
}
