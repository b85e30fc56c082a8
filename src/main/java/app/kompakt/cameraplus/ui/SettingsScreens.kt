/*
 * The settings page, the video settings page, about and coffee. Each row shows a setting's flow in
 * Prefs and writes the choice back through Prefs, so the value shows again when a page opens anew.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shots
import app.kompakt.cameraplus.Where
import kotlinx.coroutines.flow.MutableStateFlow

/** A setting's flow as state that follows it; the rows write the flow, never the state. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun <T> MutableStateFlow<T>.setting() = collectAsState() as MutableState<Any?>

/** A switch's change: the setting's flow and its stored value under [key] take it. */
internal fun storeSwitch(flow: MutableStateFlow<Boolean>, key: String): (Boolean) -> Unit = { on ->
    flow.value = on
    KameraPlusApp.prefs.preferences.edit().putBoolean(key, on).apply()
}

/** A page: the header with its back action over a paged column of [content]. */
@Composable
private fun Page(title: String, nav: Nav, content: PagedScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Header(title, nav::back) {}
        PagedColumn(Modifier.fillMaxSize(), gap = 0.dp, content = content)
    }
}

@Composable
fun SettingsScreen(nav: Nav) {
    val context = LocalContext.current
    val prefs = KameraPlusApp.prefs
    // Each answer to the location request counts here, so the permission is looked up again.
    val asked = remember { mutableIntStateOf(0) }
    val canAsk = remember(asked.intValue) { Where.allowed(context) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        PagingCallbacks(10, context, asked)(it)
    }
    Page(stringResource(R.string.settings_title), nav, SettingsItems(
        prefs.qr.setting(), prefs.review.setting(), prefs.grid.setting(), prefs.level.setting(),
        canAsk, launcher, prefs.location.setting(), nav, prefs.videoSize.setting(), prefs.steady.setting(),
    ))
}

@Composable
fun VideoScreen(nav: Nav) {
    val prefs = KameraPlusApp.prefs
    // The Standard steadiness is offered unless the camera is known not to steady video itself.
    val items = CameraScreenLambda30(
        prefs.videoSize.setting(), Shots.stabilizes.setting(), prefs.steady.setting(),
        prefs.pauseViewfinder.setting(), prefs.videoFocus.setting(), 2,
    )
    Page(stringResource(R.string.camera_settings), nav) { items(this) }
}

@Composable
fun AboutScreen(nav: Nav) = Page(stringResource(R.string.settings_about), nav) {
    with(ComposableSingletonsSettingsScreens) {
        for (row in listOf(lambda_3, lambda_4, lambda_5, lambda_6, lambda_7, lambda_8)) item(null, row)
        // The documents, then coffee.
        for (id in 1..4) item(null) { SettingsRowContent(nav, id)() }
        item(null, lambda_9)
    }
}

@Composable
fun CoffeeScreen(nav: Nav) = Header(stringResource(R.string.settings_coffee), nav::back) {}
