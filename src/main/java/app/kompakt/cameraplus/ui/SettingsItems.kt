/*
 * Builds the settings page by adding eight items to a PagedScope in a fixed order. Each item is
 * bound to captured state, the activity result launcher or navigation: the QR, review, grid and
 * level switches, the location switch, the link to the video settings, coffee and about.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Steadiness
import app.kompakt.cameraplus.VideoSize

@Suppress("UNCHECKED_CAST")
class SettingsItems(
    val qr: MutableState<*>,
    val review: MutableState<*>,
    val grid: MutableState<*>,
    val level: MutableState<*>,
    val enabled: Boolean,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val location: MutableState<*>,
    val nav: Nav,
    val videoSize: MutableState<*>,
    val steady: MutableState<*>
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        scope.item(null) {
            SwitchRow(stringResource(R.string.settings_qr), qr.value == true,
                stringResource(R.string.settings_qr_detail), storeSwitch(KameraPlusApp.prefs.qr, "qr"))
        }
        scope.item(null) {
            SwitchRow(stringResource(R.string.settings_review), review.value == true, null, storeSwitch(KameraPlusApp.prefs.review, "review"))
        }
        scope.item(null) {
            SwitchRow(stringResource(R.string.settings_grid), grid.value == true, null, storeSwitch(KameraPlusApp.prefs.grid, "grid"))
        }
        scope.item(null) {
            SwitchRow(stringResource(R.string.settings_level), level.value == true, null, storeSwitch(KameraPlusApp.prefs.level, "level"))
        }
        scope.item(null) {
            // Only this entry receives the enabled flag and the launcher, which it takes together
            // with location.
            LocationSwitchRow(enabled, location as MutableState<Boolean>, launcher as ManagedActivityResultLauncher<Array<String>, *>)
        }
        scope.item(null) {
            // This entry and the two after it all navigate through the same nav: to the video
            // settings, which it sums up as size and steadiness, to coffee and to about.
            SettingsLink(stringResource(R.string.camera_settings),
                stringResource((videoSize.value as VideoSize).label) + " · " + stringResource((steady.value as Steadiness).label),
                nav::openCameraSettings)
        }
        scope.item(null) {
            SettingsRowContent(nav, 5)()
        }
        scope.item(null) {
            SettingsRowContent(nav, 6)()
        }
    }
}
