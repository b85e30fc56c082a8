/*
 * Semantics block that writes the stored string into a SemanticsConfiguration: as the state
 * description for kind 16, and as the content description for every other kind except 11.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.`BackHandlerKt$BackHandler$2$1$invoke$$inlined$onDispose$1`
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

class LevelSemanticsLambda(private val kind: Int, private val string: String) : (Any?) -> Any {
    override fun invoke(receiver: Any?): Any = when (kind) {
        // Kind 11 ignores the receiver and returns a new object built from 8 and the string, not
        // Unit.
        11 -> `BackHandlerKt$BackHandler$2$1$invoke$$inlined$onDispose$1`(8, string)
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
