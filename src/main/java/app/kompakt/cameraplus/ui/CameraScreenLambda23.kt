/*
 * Holds a large set of Compose states and camera objects, and on invoke either starts recording or
 * fires the shutter after a countdown, depending on which public constructor built it. Both public
 * constructors feed the private one, and several slots hold different types under each classId.
 * invoke casts those slots back, so a slot may only be read under the classId that filled it.
 * Every call returns Unit.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The classId stored here picks the branch in invoke. state8 is typed MutableState<*> because one
 * path stores a long state in it and the other an int state.
 */
class CameraScreenLambda23 private constructor(
    val classId: Int,
    val state0: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val request: Request,
    val recorderOrScope: Any,
    val context: Context,
    val state5: MutableState<Any?>,
    val state6: MutableState<Any?>,
    val state7: MutableState<Any?>,
    val state8: MutableState<*>,
    val state9: MutableState<Any?>,
    val state10: MutableState<Any?>,
    val state11: MutableState<Any?>,
    val state12: MutableState<Any?>,
    val state13: MutableState<Any?>,
    val state14: MutableState<Any?>,
    val view: PreviewView,
    val text16: String,
    val text17: String,
    val text18: String,
    val state19: MutableState<Any?>,
    val state20: MutableState<Any?>,
    val ints: IntArray,
    val state22: MutableState<Any?>,
    val state23: MutableState<Any?>,
    val state24: MutableState<Any?>,
    val factsOrState: Any,
    val modeOrState: Any,
    val exposureOrState: Any,
    val state28: MutableState<*>,
    val captureOrState: Any,
    val jobsOrState: Any
) : () -> Any? {

    /**
     * Builds classId 0. The recorder goes into recorderOrScope, and state25 to state30 fill the
     * slots that branch 0 later casts back to MutableState.
     */
    constructor(
        state0: MutableState<Any?>, state1: MutableState<Any?>, request: Request, recorder: Recorder, context: Context,
        state5: MutableState<Any?>, state6: MutableState<Any?>, state7: MutableState<Any?>,
        state8: ParcelableSnapshotMutableLongState, state9: MutableState<Any?>, state10: MutableState<Any?>,
        state11: MutableState<Any?>, state12: MutableState<Any?>, state13: MutableState<Any?>,
        state14: MutableState<Any?>, view: PreviewView, text16: String, text17: String, text18: String,
        state19: MutableState<Any?>, state20: MutableState<Any?>, ints: IntArray, state22: MutableState<Any?>,
        state23: MutableState<Any?>, state24: MutableState<Any?>, state25: MutableState<Any?>,
        state26: MutableState<Any?>, state27: MutableState<Any?>, state28: MutableState<Any?>,
        state29: MutableState<Any?>, state30: MutableState<Any?>
    ) : this(
        0, state0, state1, request, recorder, context, state5, state6, state7, state8, state9, state10, state11,
        state12, state13, state14, view, text16, text17, text18, state19, state20, ints, state22, state23, state24,
        state25, state26, state27, state28, state29, state30
    )

    /**
     * Builds classId 1. The parameter order differs from the storage order: state1 is the fifth
     * parameter but fills the second slot, and scope fills recorderOrScope. Reordering arguments
     * here would silently route a state into the wrong slot.
     */
    constructor(
        state0: MutableState<Any?>, facts: StillFacts, context: Context, mode: Mode, state1: MutableState<Any?>,
        state5: MutableState<Any?>, state6: MutableState<Any?>, state7: MutableState<Any?>,
        state9: MutableState<Any?>, ints: IntArray, view: PreviewView, state10: MutableState<Any?>,
        state11: MutableState<Any?>, exposure: LiveExposure, state12: MutableState<Any?>,
        state13: MutableState<Any?>, state28: ParcelableSnapshotMutableIntState, capture: ImageCapture,
        request: Request, text16: String, state14: MutableState<Any?>, state19: MutableState<Any?>,
        state20: MutableState<Any?>, text17: String, text18: String, state22: MutableState<Any?>,
        jobs: Array<Job>, scope: CoroutineScope, state23: MutableState<Any?>,
        state8: ParcelableSnapshotMutableIntState, state24: MutableState<Any?>
    ) : this(
        1, state0, state1, request, scope, context, state5, state6, state7, state8, state9, state10, state11,
        state12, state13, state14, view, text16, text17, text18, state19, state20, ints, state22, state23, state24,
        facts, mode, exposure, state28, capture, jobs
    )

    /** Class 0 clears two states and begins with the recorder; otherwise shoots once the countdown is over. */
    override fun invoke(): Any? {
        // Any classId other than 0 takes the countdown branch. That branch passes jobs, scope,
        // mode, state8 and a CameraCountdownAction built from the remaining slots to
        // cameraAfterCountdown.
        when (classId) {
            // state0 is set to false before cameraBegin runs.
            0 -> { state0.value = false
        // state1 is cleared before it is handed to cameraBegin, so cameraBegin receives it already
        // null.
        state1.value = null
        // The cast of state8 to a long state holds only under classId 0. The classId 1 constructor
        // stores an int state there.
        cameraBegin(request, recorderOrScope as Recorder, context, state5, state6, state7, state8 as ParcelableSnapshotMutableLongState, state1, state9, state10, state11, state12, state13, state14, view, text16, text17, text18, state19, state20, ints, state22, state23, state24, factsOrState as MutableState<Any?>, modeOrState as MutableState<Any?>, exposureOrState as MutableState<Any?>, state28, captureOrState as MutableState<Any?>, jobsOrState as MutableState<Any?>) }
            else -> { cameraAfterCountdown(jobsOrState as Array<Job>, recorderOrScope as CoroutineScope, state23, state20, modeOrState as Mode, state8 as ParcelableSnapshotMutableIntState, state10, state24,
                    CameraCountdownAction(state0, factsOrState as StillFacts, context, modeOrState, state1, state5, state6, state7, state9, ints, view, state10, state11, exposureOrState as LiveExposure, state12, state13, state28 as ParcelableSnapshotMutableIntState, captureOrState as ImageCapture, request, text16, state14, state19, state20, text17, text18, state22)) }
        }
        // Both branches fall through to this line, so callers always get Unit.
        return Unit
    }
}
