/*
 * Settings switch row for location, shown as on only when the stored setting and canAsk both hold.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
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
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Switching on while canAsk is false launches the fine-location permission request. The lambda
    // never writes state, so every other toggle does nothing here.
    SwitchRow(
        stringResource(R.string.settings_location),
        state.value && canAsk,
        stringResource(if (state.value && canAsk) R.string.settings_location_on_detail else R.string.settings_location_off_detail),
        remember(canAsk, launcher) {
            { on: Boolean -> if (on && !canAsk) launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
        },
    )
}
