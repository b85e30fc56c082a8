/*
 * Holds a large set of Compose states and camera objects, and on invoke either starts recording or
 * fires the shutter after a countdown, depending on which public constructor built it. Both public
 * constructors feed the private one, and several slots hold different types under each classId.
 * invoke casts those slots back, so a slot may only be read under the classId that filled it.
 * Every call returns Unit.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The classId stored here picks the branch in invoke. state8 is typed MutableState<*> because one
 * path stores a long state in it and the other an int state.
 */
class CameraScreenLambda23 private constructor(
    val classId: Int,
    val state0: MutableState<*>,
    val state1: MutableState<*>,
    val request: Request?,
    val recorderOrScope: Any,
    val context: Context,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val state13: MutableState<*>,
    val state14: MutableState<*>,
    val view: PreviewView,
    val text16: String,
    val text17: String,
    val text18: String,
    val state19: MutableState<*>,
    val state20: MutableState<*>,
    val ints: IntArray,
    val state22: MutableState<*>,
    val state23: MutableState<*>,
    val state24: Any,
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
        state0: MutableState<Boolean>, state1: MutableState<String?>, request: Request?, recorder: Recorder, context: Context,
        state5: MutableState<Recording?>, state6: MutableState<VideoCapture<Recorder>?>, state7: MutableState<Tilt>,
        state8: MutableLongState, state9: MutableState<Steady?>, state10: MutableState<Preview?>,
        state11: MutableState<Boolean>, state12: MutableState<Boolean>, state13: MutableState<Boolean>,
        state14: MutableState<ImageBitmap?>, view: PreviewView, text16: String, text17: String, text18: String,
        state19: MutableState<Boolean>, state20: MutableState<Boolean>, ints: IntArray, state22: MutableState<Camera?>,
        state23: MutableState<Boolean>, state24: MutableState<Pair<Long, Int>?>, state25: MutableState<Offset?>,
        state26: MutableState<Offset?>, state27: MutableState<Boolean>, state28: MutableState<Boolean>,
        state29: MutableState<Review?>, state30: MutableState<Boolean>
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
        state0: MutableState<Boolean>, facts: StillFacts, context: Context, mode: Mode, state1: MutableState<Boolean>,
        state5: MutableState<Boolean>, state6: MutableState<ImageBitmap?>, state7: MutableState<Offset?>,
        state9: MutableState<Boolean>, ints: IntArray, view: PreviewView, state10: MutableState<Camera?>,
        state11: MutableState<Pair<Long, Int>?>, exposure: LiveExposure, state12: MutableState<Boolean>,
        state13: MutableState<LiveExposure?>, state28: MutableIntState, capture: ImageCapture,
        request: Request?, text16: String, state14: MutableState<Review?>, state19: MutableState<Boolean>,
        state20: MutableState<String?>, text17: String, text18: String, state22: MutableState<Boolean>,
        jobs: Array<Job?>, scope: CoroutineScope, state23: MutableState<Int>,
        state8: MutableIntState, state24: State<Boolean>
    ) : this(
        1, state0, state1, request, scope, context, state5, state6, state7, state8, state9, state10, state11,
        state12, state13, state14, view, text16, text17, text18, state19, state20, ints, state22, state23, state24,
        facts, mode, exposure, state28, capture, jobs
    )

    /** Class 0 clears two states and begins with the recorder; otherwise shoots once the countdown is over. */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any classId other than 0 takes the countdown branch. That branch passes jobs, scope,
        // mode, state8 and a ShootAction built from the remaining slots to
        // cameraAfterCountdown.
        when (classId) {
            // state0 is set to false before cameraBegin runs.
            0 -> { (state0 as MutableState<Boolean>).value = false
        // state1 is cleared before it is handed to cameraBegin, so cameraBegin receives it already
        // null.
        (state1 as MutableState<String?>).value = null
        // The cast of state8 to a long state holds only under classId 0. The classId 1 constructor
        // stores an int state there.
        cameraBegin(request, recorderOrScope as Recorder, context, state5 as MutableState<Recording?>, state6 as MutableState<VideoCapture<Recorder>?>, state7 as MutableState<Tilt>, state8 as MutableLongState, state1 as MutableState<String?>, state9 as MutableState<Steady?>, state10 as MutableState<Preview?>, state11 as MutableState<Boolean>, state12 as MutableState<Boolean>, state13 as MutableState<Boolean>, state14 as MutableState<ImageBitmap?>, view, text16, text17, text18, state19 as MutableState<Boolean>, state20 as MutableState<Boolean>, ints, state22 as MutableState<Camera?>, state23 as MutableState<Boolean>, state24 as MutableState<Pair<Long, Int>?>, factsOrState as MutableState<Offset?>, modeOrState as MutableState<Offset?>, exposureOrState as MutableState<Boolean>, state28 as MutableState<Boolean>, captureOrState as MutableState<Review?>, jobsOrState as MutableState<Boolean>) }
            else -> { cameraAfterCountdown(jobsOrState as Array<Job?>, recorderOrScope as CoroutineScope, state23 as MutableState<Int>, state20 as MutableState<String?>, modeOrState as Mode, state8 as MutableIntState, state10 as MutableState<Camera?>, state24 as State<Boolean>,
                    ShootAction(state0 as MutableState<Boolean>, factsOrState as StillFacts, context, modeOrState, state1 as MutableState<Boolean>, state5 as MutableState<Boolean>, state6 as MutableState<ImageBitmap?>, state7 as MutableState<Offset?>, state9 as MutableState<Boolean>, ints, view, state10, state11 as MutableState<Pair<Long, Int>?>, exposureOrState as LiveExposure, state12 as MutableState<Boolean>, state13 as MutableState<LiveExposure?>, state28 as MutableIntState, captureOrState as ImageCapture, request, text16, state14 as MutableState<Review?>, state19 as MutableState<Boolean>, state20, text17, text18, state22 as MutableState<Boolean>)) }
        }
        // Both branches fall through to this line, so callers always get Unit.
        return Unit
    }
}
