/*
 * Kind 5: the switch on the video settings page that pauses the viewfinder while a smooth video
 * records; it shows [state] and stores the choice through Prefs.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.R

class AlbumsScreenLambda(private val kind: Int, private val state: MutableState<Any?>) {
    @Composable
    operator fun invoke() {
        SwitchRow(stringResource(R.string.settings_pause_viewfinder), state.value == true, null,
            storeSwitch(KameraPlusApp.prefs.pauseViewfinder, "pauseViewfinder"))
    }
}
