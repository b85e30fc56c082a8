/*
 * Builds the settings page by adding eight items to a PagedScope in a fixed order. Each item is
 * bound to captured state, the activity result launcher or navigation.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class SettingsLambda5(
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val enabled: Boolean,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val state4: MutableState<*>,
    val nav: Nav,
    val state5: MutableState<*>,
    val state6: MutableState<*>
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        scope.item(null) {
            labelItem(state0)
        }
        scope.item(null) {
            toggleItem(state1)
        }
        scope.item(null) {
            toggleItem(state2)
        }
        scope.item(null) {
            toggleItem(state3)
        }
        scope.item(null) {
            // Only this entry receives the enabled flag and the launcher, which it takes together
            // with state4.
            pinMissingItem(enabled, launcher, state4)
        }
        scope.item(null) {
            // This entry and the two after it all navigate through the same nav.
            pagedColumnItem(nav, state5, state6)
        }
        scope.item(null) {
            cameraItem(nav)
        }
        scope.item(null) {
            cameraItem(nav)
        }
    }
}
