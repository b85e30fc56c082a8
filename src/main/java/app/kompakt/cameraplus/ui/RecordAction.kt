/*
 * Acts as a callback that either starts a recording or makes the press wait. When canRecord is
 * true, it hands every state holder, the recorder and the texts to cameraRecord. When canRecord is
 * false, it only raises the recordWaiting flag and shows sayGettingReady, and never touches the
 * recording holder itself. Because canRecord is fixed at construction, one instance always takes
 * the same branch however often it is invoked.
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
    private val canRecord: Boolean,
    private val sayGettingReady: String,
    private val sayFocusing: String,
    private val view: PreviewView,
    private val busy: MutableState<Boolean>,
    private val recording: MutableState<Recording?>,
    private val lockedByTap: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val request: Request?,
    private val recorder: Recorder,
    private val context: Context,
    private val video: MutableState<VideoCapture<Recorder>?>,
    private val tilt: MutableState<Tilt>,
    private val seconds: MutableLongState,
    private val steady: MutableState<Steady?>,
    private val viewfinder: MutableState<Preview?>,
    private val paused: MutableState<Boolean>,
    private val pauseViewfinder: MutableState<Boolean>,
    private val blind: MutableState<Boolean>,
    private val picture: MutableState<ImageBitmap?>,
    private val sayVideoNotSaved: String,
    private val sayVideoSaved: String,
    private val focusLocked: MutableState<Boolean>,
    private val lockCount: IntArray,
    private val camera: MutableState<Camera?>,
    private val exposureHeld: MutableState<Boolean>,
    private val manual: MutableState<Pair<Long, Int>?>,
    private val lockSpot: MutableState<Offset?>,
    private val focusAt: MutableState<Offset?>,
    private val retried: MutableState<Boolean>,
    private val recordWaiting: MutableState<Boolean>,
    private val review: MutableState<Review?>,
    private val reviewOn: MutableState<Boolean>,
    private val mode: Mode,
    private val live: LiveExposure,
    private val videoLive: MutableState<LiveExposure?>,
    private val maxIso: MutableIntState,
) : Function0<Unit> {
    override operator fun invoke() {
        if (canRecord) {
            // The arguments follow cameraRecord's own order rather than the constructor's:
            // sayGettingReady is passed after picture and just before sayVideoNotSaved, not after
            // canRecord, and view comes right after sayFocusing.
            cameraRecord(
                canRecord,
                sayFocusing,
                view,
                busy,
                recording,
                lockedByTap,
                status,
                request,
                recorder,
                context,
                video,
                tilt,
                seconds,
                steady,
                viewfinder,
                paused,
                pauseViewfinder,
                blind,
                picture,
                sayGettingReady,
                sayVideoNotSaved,
                sayVideoSaved,
                focusLocked,
                lockCount,
                camera,
                exposureHeld,
                manual,
                lockSpot,
                focusAt,
                retried,
                recordWaiting,
                review,
                reviewOn,
                mode,
                live,
                videoLive,
                maxIso,
            )
        } else {
            // The press waits through the shared recordWaiting flag; the Recording object is left
            // in its holder, and nothing here calls stop on it.
            recordWaiting.value = true
            status.value = sayGettingReady
        }
    }
}
