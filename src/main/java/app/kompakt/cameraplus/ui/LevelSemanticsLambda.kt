/*
 * Semantics block that writes the stored string into a SemanticsConfiguration: as the state
 * description for kind 16, and as the content description for every other kind except 11, which
 * is a disposable effect that deletes the file at the stored path when it ends.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import java.io.File

class LevelSemanticsLambda(private val kind: Int, private val string: String) : (Any?) -> Any {
    override fun invoke(receiver: Any?): Any = when (kind) {
        // Kind 11 ignores the receiver and returns the effect's end, not Unit.
        11 -> object : DisposableEffectResult {
            override fun dispose() {
                File(string).delete()
            }
        }
        16 -> {
            (receiver as SemanticsConfiguration).stateDescription = string
            // Unit is returned explicitly because the declared result type is Any.
            Unit
        }
        else -> {
            (receiver as SemanticsConfiguration).contentDescription = string
            Unit
        }
    }
}
