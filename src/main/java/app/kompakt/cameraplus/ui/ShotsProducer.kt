package app.kompakt.cameraplus.ui

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.CoroutineScope

/** The shots producer's loading step: hands back every stored shot. */
internal fun <T> ProduceStateScope<T>.loadEverything(): suspend CoroutineScope.() -> Any? =
    { everything() }
