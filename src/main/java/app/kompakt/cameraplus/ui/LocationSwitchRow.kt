/*
 * Settings switch row for location, shown as on only when the stored setting and canAsk both hold.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.R

/**
 * The location switch: shown on only while the setting is on and canAsk holds.
 */
@Composable
fun LocationSwitchRow(
    canAsk: Boolean,
    state: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
) {
    // PagingLambda19 stores the choice, except that switching on while canAsk is false launches the
    // location permission request instead.
    SwitchRow(
        stringResource(R.string.settings_location),
        state.value && canAsk,
        stringResource(if (state.value && canAsk) R.string.settings_location_on_detail else R.string.settings_location_off_detail),
        remember(canAsk, launcher) {
            { on: Boolean -> PagingLambda19(3, launcher, canAsk)(on); Unit }
        },
    )
}
