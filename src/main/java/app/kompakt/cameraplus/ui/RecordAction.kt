/*
 * Acts as a callback that either starts a recording or signals a stop. When start is true, it
 * hands every state holder, the recorder and the name parts to cameraRecord. When start is false,
 * it only raises the stopped flag and sets the label state, and never touches the recording holder
 * itself. Because start is fixed at construction, one instance always takes the same branch
 * however often it is invoked.
 */
package app.kompakt.cameraplus.ui

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.video.Recorder
import androidx.camera.core.Preview
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.geometry.Offset
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.Tilt

/**
 * The constructor order does not match cameraRecord's parameter order, so adding or moving a field
 * means checking both lists, since most neighbouring arguments share the same MutableState types
 * and a swap would still compile.
 */
class RecordAction(
    private val start: Boolean,
    private val label: String,
    private val prefix: String,
    private val view: PreviewView,
    private val camera: MutableState<Boolean>,
    private val focusAt: MutableState<Recording?>,
    private val lockedByTap: MutableState<Boolean>,
    private val labelState: MutableState<String?>,
    private val request: Request?,
    private val recorder: Recorder,
    private val context: Context,
    private val exposureHeld: MutableState<VideoCapture<Recorder>?>,
    private val manual: MutableState<Tilt>,
    private val lockedAtMillis: MutableLongState,
    private val focusLocked: MutableState<Steady?>,
    private val lockSpot: MutableState<Preview?>,
    private val paused: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val shotPending: MutableState<Boolean>,
    private val flashOn: MutableState<ImageBitmap?>,
    private val suffix: String,
    private val extension: String,
    private val countdown: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val focusRing: MutableState<Camera?>,
    private val zoomState: MutableState<Boolean>,
    private val tapHeld: MutableState<Pair<Long, Int>?>,
    private val exposureComp: MutableState<Offset?>,
    private val whiteBalance: MutableState<Offset?>,
    private val meteringState: MutableState<Boolean>,
    private val stopped: MutableState<Boolean>,
    private val busy: MutableState<Review?>,
    private val flashMode: MutableState<Boolean>,
    private val mode: Mode,
    private val live: LiveExposure,
    private val liveState: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
) : Function0<Unit> {
    override operator fun invoke() {
        if (start) {
            // The arguments follow cameraRecord's own order rather than the constructor's: label
            // is passed after flashOn and just before suffix, not after start, and view comes
            // right after prefix.
            cameraRecord(
                start,
                prefix,
                view,
                camera,
                focusAt,
                lockedByTap,
                labelState,
                request,
                recorder,
                context,
                exposureHeld,
                manual,
                lockedAtMillis,
                focusLocked,
                lockSpot,
                paused,
                recording,
                shotPending,
                flashOn,
                label,
                suffix,
                extension,
                countdown,
                lockCount,
                focusRing,
                zoomState,
                tapHeld,
                exposureComp,
                whiteBalance,
                meteringState,
                stopped,
                busy,
                flashMode,
                mode,
                live,
                liveState,
                maxIso,
            )
        } else {
            // The stop is signalled only through the shared stopped flag; the Recording object is
            // left in its holder, and nothing here calls stop on it.
            stopped.value = true
            // The label given to this instance is shown at once, so the stop path displays
            // whatever text the caller chose for it.
            labelState.value = label
        }
        return
    }
}
