/*
 * Holds three gallery-screen callbacks in one Function0, with kind set by the constructor that
 * runs. Kind 0 clears a state and leaves selection mode. Kind 1 turns a finished drag into one of
 * two callbacks. Kind 2 starts the share activity for the chosen shots and then runs onDone. The
 * four Any? fields are cast back in invoke according to kind.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import app.kompakt.cameraplus.Sharing
import app.kompakt.cameraplus.Shot
import kotlin.jvm.internal.Ref

// Several lambdas share this class; kind picks which body runs.
class GalleryScreenLambda41 : Function0<Unit> {
    val kind: Int
    val firstArg: Any?
    val secondArg: Any?
    val thirdArg: Any?
    val fourthArg: Any?

    constructor(context: Context, target: Sharing.Target, scope: PagedScope, shots: List<Shot>, onDone: () -> Unit) {
        this.kind = 2
        this.firstArg = onDone
        this.secondArg = context
        this.thirdArg = shots
        this.fourthArg = target
    }

    constructor(sharing: MutableState<*>, selecting: MutableState<*>, picked: MutableState<*>, asking: MutableState<*>) {
        this.kind = 0
        this.firstArg = sharing
        this.secondArg = selecting
        this.thirdArg = picked
        this.fourthArg = asking
    }

    constructor(dx: Ref.FloatRef, pointerScope: PointerInputScope, onNext: State<() -> Unit>, onBack: State<() -> Unit>) {
        this.kind = 1
        this.thirdArg = dx
        this.fourthArg = pointerScope
        this.firstArg = onNext
        this.secondArg = onBack
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (this.kind) {
            0 -> {
                (this.firstArg as MutableState<Any?>).value = null
                // The state in firstArg is set to null before stopSelecting runs with
                // the other three.
                stopSelecting(this.secondArg as MutableState<Boolean>, this.thirdArg as MutableState<Set<Uri>>, this.fourthArg as MutableState<Boolean>)
            }
            1 -> {
                // A drag past 32 dp to either side runs the matching callback.
                val dx: Ref.FloatRef = this.thirdArg as Ref.FloatRef
                // With density 2.5 the threshold is 80 px. A drag of -100 runs the callback in
                // firstArg, +100 runs the one in secondArg, and 50 returns without calling either.
                val drag: Float = dx.element
                val pointerScope: PointerInputScope = this.fourthArg as PointerInputScope
                val action: () -> Unit
                if (drag < -(pointerScope.density * 32f)) {
                    // The callback is read from its state at invoke time, so the function stored
                    // most recently is the one that runs.
                    action = (this.firstArg as State<*>).value as () -> Unit
                } else {
                    if (!(dx.element > pointerScope.density * 32f)) return
                    action = (this.secondArg as State<*>).value as () -> Unit
                }
                action.invoke()
            }
            else -> {
                val context: Context = this.secondArg as Context
                val shots: List<Shot> = this.thirdArg as List<Shot>
                val target: Sharing.Target = this.fourthArg as Sharing.Target
                // Any exception from building the intent or starting the activity is caught here,
                // so onDone below runs whether or not the share screen opened.
                runCatching {
                    Sharing.send(context, target, shots)
                }
                (this.firstArg as () -> Unit).invoke()
            }
        }
    }
}
