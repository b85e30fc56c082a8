/*
 * Disposal result that stops the wrapped Gravity; every kind takes the same path, so kind never
 * changes what happens.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.DisposableEffectResult
import app.kompakt.cameraplus.Gravity

class LevelDisposable(private val gravity: Gravity, private val kind: Int) : DisposableEffectResult {
    override fun dispose() {
        when (kind) {
            0 -> gravity.stop()
            1 -> gravity.stop()
            else -> gravity.stop()
        }
    }
}
