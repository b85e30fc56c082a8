/*
 * Every 200 ms, copies the player's current position into state.positionMs, and returns once
 * playback stops or the player isn't prepared.
 */
package app.kompakt.cameraplus.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** While the watched clip plays, keep its seek bar moving. */
suspend fun CoroutineScope.pollVideoPosition(state: VideoState) {
    while (true) {
        if (!state.playing || !state.prepared) break
        runCatching { state.positionMs = state.player.currentPosition.toLong() }
        delay(200)
    }
}
