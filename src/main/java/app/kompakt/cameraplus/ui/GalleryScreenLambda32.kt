/*
 * Bundles three gallery-screen click handlers into one Function0: the constructor that runs fixes
 * kind, and invoke dispatches on it. Kind 0 picks the shots whose uri is in the selection set and
 * hands them, with the two strings and several states, to unlockSelected on
 * KameraPlusApp.scope. Kind 1 calls cameraUnlock directly, with no coroutine. Kind 2 clears the
 * asking flag and then launches deleteAllSelected. Each constructor stores its arguments in the
 * shared fields in its own order, so a field holds different things per kind and must be cast to
 * match kind.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Shot
import kotlinx.coroutines.launch

// Several lambdas share this class; kind picks which body runs.
class GalleryScreenLambda32 : Function0<Unit> {
    /**
     * Set only by a constructor to 0, 1 or 2; any value other than 0 or 1 runs the last branch of
     * invoke.
     */
    val kind: Int
    val payload: Any?
    val mainState: MutableState<*>
    /**
     * Holds the done text for kind 0, the lockedByTap state for kind 1, and the error text for kind
     * 2.
     */
    val firstArg: Any?
    val secondArg: Any?
    val firstState: MutableState<*>
    val secondState: MutableState<*>
    val thirdState: MutableState<*>
    val lastState: MutableState<*>

    constructor(shots: List<Shot>, picked: MutableState<*>, done: String, failed: String, problem: MutableState<*>, selecting: MutableState<*>, asking: MutableState<*>, version: MutableIntState) {
        this.kind = 0
        this.payload = shots
        this.mainState = picked
        this.firstArg = done
        this.secondArg = failed
        this.firstState = problem
        this.secondState = selecting
        this.thirdState = asking
        this.lastState = version
    }

    constructor(lockCount: IntArray, camera: MutableState<*>, focusLocked: MutableState<*>, exposureHeld: MutableState<*>, manual: MutableState<*>, lockedByTap: MutableState<*>, focusAt: MutableState<*>, lockSpot: MutableState<*>) {
        this.kind = 1
        this.payload = lockCount
        this.mainState = camera
        this.firstState = focusLocked
        this.secondState = exposureHeld
        this.thirdState = manual
        this.firstArg = lockedByTap
        this.secondArg = focusAt
        this.lastState = lockSpot
    }

    constructor(launcher: ManagedActivityResultLauncher<*, *>, asking: MutableState<*>, selecting: MutableState<*>, picked: MutableState<*>, problem: MutableState<*>, version: MutableIntState, errorDeleteAll: String, chosen: ArrayList<*>) {
        this.kind = 2
        this.mainState = asking
        this.payload = chosen
        this.secondArg = launcher
        this.firstState = selecting
        this.secondState = picked
        this.lastState = version
        this.firstArg = errorDeleteAll
        this.thirdState = problem
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (this.kind) {
            0 -> {
                val shots: List<Shot> = this.payload as List<Shot>
                // The filter runs here rather than in the coroutine, so the selection is fixed at
                // click time and keeps the order of the shot list. For shots A, B, C with B and C
                // selected, the job gets [B, C].
                val selected: MutableList<Shot> = ArrayList<Shot>()
                for (element in shots) {
                    if ((this.mainState.value as Set<*>).contains(element.uri)) {
                        selected.add(element)
                    }
                }
                val done: String = this.firstArg as String
                val failed: String = this.secondArg as String
                val version: MutableIntState = this.lastState as MutableIntState
                // The job receives the states themselves, not their values, so it reads and writes
                // them whenever it runs.
                KameraPlusApp.scope.launch {
                    unlockSelected(selected, done, failed, firstState as MutableState<String?>, secondState as MutableState<Boolean>,
                        mainState as MutableState<Set<Uri>>, thirdState as MutableState<Boolean>, version)
                }
            }
            1 -> {
                // For kind 1, firstArg and secondArg hold states and are cast back here; the call
                // finishes before invoke returns.
                cameraUnlock(this.payload as IntArray, this.mainState as MutableState<Camera?>, this.firstState as MutableState<Boolean>,
                    this.secondState as MutableState<Boolean>, this.thirdState as MutableState<Pair<Long, Int>?>,
                    this.firstArg as MutableState<Boolean>, this.secondArg as MutableState<Offset?>, this.lastState as MutableState<Offset?>)
            }
            else -> {
                (this.mainState as MutableState<Boolean>).value = false
                // The asking state was set to false just above, before the job is launched, so the
                // UI sees the change at once.
                val chosen = this.payload as ArrayList<Shot>
                val launcher = this.secondArg as ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
                val version: MutableIntState = this.lastState as MutableIntState
                val errorDeleteAll: String = this.firstArg as String
                KameraPlusApp.scope.launch {
                    deleteAllSelected(chosen, launcher, firstState as MutableState<Boolean>, secondState as MutableState<Set<Uri>>,
                        mainState, version, errorDeleteAll, thirdState as MutableState<String?>)
                }
            }
        }
    }
}
