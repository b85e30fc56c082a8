/*
 * A runnable that raises a Compose boolean state unless a shared flag is already set; both
 * branches of run make the same check, so classId does not change the result.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

// Sets the state to true unless the flag has already been raised.
class CameraScreenLambda31(
    val ref: Ref.BooleanRef,
    val state: MutableState<Boolean>,
    val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                if (!ref.element) state.value = true
            }

            else -> {
                if (!ref.element) state.value = true
            }
        }
    }
}
