/*
 * The camera screen, where the app opens: the back camera's viewfinder in grey, with the grid, the
 * level, the focus lock, the self-timer's count and what the camera says over it, and the keys
 * below. It takes photos and, in video mode, records; after a shot it can show the photo for review.
 * Other apps' capture requests (CaptureActivity) get the same screen without the gallery, settings
 * and mode keys, and always review what they asked for before it goes back to them.
 *
 * The screen holds its state here and hands it to the callbacks that do the work; the camera*
 * functions below are theirs.
 */
package app.kompakt.cameraplus.ui

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileDescriptorOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.kompakt.cameraplus.CaptureActivity
import app.kompakt.cameraplus.Flash
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.KameraPlusAppKt
import app.kompakt.cameraplus.Lens
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.Ptp
import app.kompakt.cameraplus.QrActions
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.QrScanner
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Request
import app.kompakt.cameraplus.Steady
import app.kompakt.cameraplus.SteadyLens
import app.kompakt.cameraplus.SteadyTask
import app.kompakt.cameraplus.Take
import app.kompakt.cameraplus.Tilt
import app.kompakt.cameraplus.VideoFocus
import app.kompakt.cameraplus.VideoSize
import app.kompakt.cameraplus.Where
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch

/**
 * Builds the whole screen. Without nav the gallery and settings keys give way to spacers; with a
 * request the mode is fixed, the mode switch is hidden, and keeping a review hands it to
 * acceptReview and onDone instead of leaving it saved. The unchecked-cast suppression covers the
 * casts of tilt and status to MutableState<Any?>, of a TIMERS entry to Int, and of the effect
 * results to DisposableEffectResult below.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun CameraScreen(nav: Nav? = null, request: Request? = null, onDone: (CaptureActivity.Result) -> Unit = {}) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val prefs = KameraPlusApp.prefs
    // Remembered per context so the same executor goes to the QR analyzer across recompositions.
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    // A request fixes the mode; otherwise it is the stored one, which the mode switch changes.
    val stored by prefs.mode.collectAsState()
    val mode = when (request) { is Request.Video -> Mode.Video; is Request.Photo -> Mode.Photo; null -> stored }
    // The settings pages take this screen's place while they are open, so what they set is read
    // again when it comes back.
    val reviewOn = remember { mutableStateOf(prefs.review.value) }
    val steadiness = remember { mutableStateOf(prefs.steady.value) }
    val pauseViewfinder = remember { mutableStateOf(prefs.pauseViewfinder.value) }
    val location = remember { mutableStateOf<Any?>(prefs.location.value) }
    // The timer and flash are copied here, and their keys below write each change back to this
    // state, to the prefs state and to SharedPreferences.
    val timer = remember { mutableStateOf(prefs.timer.value) }
    val flash = remember { mutableStateOf(prefs.flash.value) }
    // True only while flash is Light; being derived, it changes only when that answer changes, so
    // the torch effect below reruns only then and not on every flash change.
    val torch = remember { derivedStateOf { flash.value == Flash.Light } }

    // Keyed on context, so the same PreviewView and its texture survive recomposition and the
    // camera keeps drawing into it.
    val view = remember(context) {
        PreviewView(context).apply {
            // A TextureView, so the viewfinder can be shown in grey through its layer paint.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            // In COMPATIBLE mode the PreviewView adds its TextureView as a child later, so a
            // hierarchy listener is where that child can be caught.
            setOnHierarchyChangeListener(TexturePaintListener(this))
        }
    }
    // facts is the session capture callback of the still capture, and is also handed to each shot,
    // so it sees the capture results of the same session the photo comes from.
    val facts = remember { StillFacts() }
    val live = remember { LiveExposure() }
    val capture = remember {
        ImageCapture.Builder().also { Camera2Interop.Extender(it).setSessionCaptureCallback(facts) }.build()
    }
    // With keep-only-latest, frames that arrive while the analyzer is still busy are dropped, so
    // QR scanning never queues up old frames.
    val analysis = remember { ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build() }
    // Remembered without a key, so a video size changed in settings only takes effect when this
    // screen is composed anew.
    val recorder = remember {
        val quality = when (prefs.videoSize.value) { VideoSize.Hd -> Quality.HD; VideoSize.FullHd -> Quality.FHD; VideoSize.Uhd -> Quality.UHD }
        // If the device lacks the chosen quality, the next lower one is tried, then a higher one;
        // for example Uhd on a device without UHD falls back to FHD.
        Recorder.Builder().setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality))).build()
    }

    // ready and flowing are both needed before a recording may start; see canRecord.
    val ready = remember { mutableStateOf(false) }
    val flowing = remember { mutableStateOf(false) }
    val broken = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // A starting value only; the exposure code it is passed to may change it.
    val maxIso = remember { mutableIntStateOf(2400) }
    val viewfinder = remember { mutableStateOf<Preview?>(null) }
    val paused = remember { mutableStateOf(false) }
    val blind = remember { mutableStateOf(false) }
    val videoLive = remember { mutableStateOf<LiveExposure?>(null) }
    val tilt = remember { mutableStateOf(Tilt.Upright) }
    val video = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val steady = remember { mutableStateOf<Steady?>(null) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val picture = remember { mutableStateOf<ImageBitmap?>(null) }
    val review = remember { mutableStateOf<Review?>(null) }
    val askDelete = remember { mutableStateOf(false) }
    val focusAt = remember { mutableStateOf<Offset?>(null) }
    val lockSpot = remember { mutableStateOf<Offset?>(null) }
    val lockedByTap = remember { mutableStateOf(false) }
    val focusLocked = remember { mutableStateOf(false) }
    val exposureHeld = remember { mutableStateOf(false) }
    val manual = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    // A one-slot counter shared by reference with the lock callbacks: every lock and unlock raises
    // it, so a lock's finish can compare its own number with the current one.
    val lockCount = remember { IntArray(1) }
    val shotWaiting = remember { mutableStateOf(false) }
    val recordWaiting = remember { mutableStateOf(false) }
    val retried = remember { mutableStateOf(false) }
    val seconds = remember { mutableLongStateOf(0L) }
    val countdown = remember { mutableIntStateOf(0) }
    // Holds the running self-timer job; a non-null slot means a count is running and a new one is
    // refused.
    val jobs = remember { arrayOfNulls<Job>(1) }
    val qr = remember { mutableStateOf<QrCode?>(null) }
    val qrOpen = remember { mutableStateOf(false) }
    val scanner = remember { QrScanner() }
    val levels = remember { mutableStateOf(Levels(0, 255)) }
    val micAnswered = remember { mutableIntStateOf(0) }
    val answers = remember { mutableIntStateOf(0) }
    // Whether the camera may be used, looked at again after each answer.
    val allowed = remember(answers.intValue) { mutableStateOf(false).also { PagingCallbacks(4, context, it)(null) } }
    // A plain value recomputed on each composition; the effects keyed on it restart when both
    // flags turn true.
    val canRecord = ready.value && flowing.value

    // Resolved here because stringResource can only be called in composition, while the callbacks
    // that show these run outside it.
    val saySaved = stringResource(R.string.camera_photo_saved)
    val sayNotSaved = stringResource(R.string.camera_photo_not_saved)
    val sayNotTaken = stringResource(R.string.camera_photo_not_taken)
    val sayFocusing = stringResource(R.string.camera_focusing)
    val sayGettingReady = stringResource(R.string.camera_getting_ready)
    val sayVideoSaved = stringResource(R.string.camera_video_saved)
    val sayVideoNotSaved = stringResource(R.string.camera_video_not_saved)
    val sayCouldNotStart = stringResource(R.string.camera_could_not_start)
    val sayNotReady = stringResource(R.string.camera_not_ready)
    val stopMessage = stringResource(R.string.camera_stopped)
    val failureMessage = stringResource(R.string.camera_failed)
    val badDestination = stringResource(R.string.camera_bad_destination)
    val cantOpen = stringResource(R.string.qr_cant_open)

    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), CounterCallback(answers))
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), ToggleCounterCallback(micAnswered))
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { askIfNotAllowed(ask, arrayOf(Manifest.permission.CAMERA), allowed) }

    // The camera, bound again whenever the mode changes; QR codes are looked for in its frames.
    if (allowed.value) DisposableEffect(mode, owner, effect = CameraStartEffect(
        context, ready, flowing, broken, request, mode, live, view, recorder, owner, steadiness, busy, maxIso,
        viewfinder, paused, videoLive, tilt, video, stopMessage, status, capture, analysis, camera, steady,
        failureMessage, recording, picture,
    ))
    // The screen stays on while recording.
    DisposableEffect(recording.value) { PagingCallbacks(3, view, recording)(this) as DisposableEffectResult }
    // Keyed on the remembered analysis, so the analyzer is set once for the screen's life and
    // cleared when it leaves; the LongRef is a fresh mutable long shared with this analyzer only.
    DisposableEffect(analysis) {
        analysis.setAnalyzer(Dispatchers.Default.asExecutor(),
            QrAnalyzer(Ref.LongRef(), executor, request, scanner, qr, qrOpen))
        onDispose { analysis.clearAnalyzer() }
    }
    // The controls turn with the phone, and the place is followed while photos may keep it.
    DisposableEffect(context, owner, effect = LevelEffect(context, owner, tilt.let { it as MutableState<Any?> }, 1))
    DisposableEffect(context, owner, effect = LevelEffect(owner, context, location))
    // On each mode change the touch handling is set up for the new mode, a running self-timer is
    // cancelled and the record waiting state is handed to resetRecordState, so nothing started in
    // the old mode fires in the new one.
    LaunchedEffect(mode) {
        CameraTouchSetup(view, camera, focusAt, lockedByTap, lockCount, context, mode, focusLocked, exposureHeld,
            manual, lockSpot, live, paused, videoLive, maxIso).setUp()
        cameraCancelCountdownEffect(jobs, countdown)
        resetRecordState(recordWaiting, retried)
    }
    LaunchedEffect(flash.value) { applyFlash(capture, flash) }
    // Rerun when the phone turns, a recording starts or ends, or a new video use case appears.
    LaunchedEffect(tilt.value, recording.value, video.value) { rotateCapture(capture, tilt, recording, video) }
    // Keyed on camera.value too, so a camera bound again gets the torch state applied as well.
    LaunchedEffect(camera.value, torch.value) { updateTorch(mode, camera, torch) }
    // Each newly bound camera first has its exposure compensation reset, then gets the capture
    // options of the lock state held here, so a lock carries over a rebind.
    LaunchedEffect(camera.value) {
        cameraResetExposureCompensation(camera)
        cameraApplyCaptureOptions(mode, camera, focusLocked, exposureHeld, manual)
    }
    LaunchedEffect(levels.value) { cameraTintTextureViews(view, levels) }
    // Polling restarts whenever the mode, readiness, review or viewfinder pause changes.
    LaunchedEffect(mode, ready.value, review.value, paused.value) { pollLevels(mode, view, ready, review, paused, levels) }
    LaunchedEffect(review.value, viewfinder.value, paused.value) { cameraBindPreviewToReview(view, viewfinder, review, paused, blind) }
    LaunchedEffect(status.value, recording.value, review.value, recordWaiting.value) {
        cameraClearStatusAfterDelay(status, recording, review, recordWaiting)
    }
    LaunchedEffect(note.value) { problemClearer(note) }
    LaunchedEffect(focusAt.value, focusLocked.value) { cameraClearFocusAfterDelay(focusAt, focusLocked) }
    LaunchedEffect(picture.value, paused.value) { cameraClearPictureAfterDelay(paused, picture) }
    LaunchedEffect(qr.value) { QrAutoClear(scanner.seen, qr, qrOpen).autoClear() }
    // Keyed on ready and shotWaiting, so it runs again when either changes, for instance when the
    // camera becomes ready after a press arrived too early.
    LaunchedEffect(ready.value, shotWaiting.value) {
        waitAndShoot(mode, ready, shotWaiting, facts, context, busy, exposureHeld, picture, lockSpot, focusLocked,
            lockCount, view, camera, manual, live, paused, videoLive, maxIso, capture, request, saySaved, review,
            reviewOn, status, sayNotSaved, sayNotTaken)
    }
    LaunchedEffect(recordWaiting.value, broken.value) {
        checkRecordStart(canRecord, sayCouldNotStart, sayNotReady, recordWaiting, broken, status)
    }
    // cameraRecord sets recordWaiting when the frames do not flow yet; because this effect is
    // keyed on canRecord, it runs again once they do.
    LaunchedEffect(canRecord, recordWaiting.value) {
        cameraRecordAfterWait(canRecord, mode, recordWaiting, retried, status, sayFocusing, view, busy, recording,
            lockedByTap, request, recorder, context, video, tilt, seconds, steady, viewfinder, paused,
            pauseViewfinder, blind, picture, sayGettingReady, sayVideoNotSaved, sayVideoSaved, focusLocked,
            lockCount, camera, exposureHeld, manual, lockSpot, focusAt, review, reviewOn, live, videoLive, maxIso)
    }
    // Reruns each time micAnswered changes, so the record press can go on after the microphone
    // question is answered.
    LaunchedEffect(micAnswered.intValue) {
        cameraAfterMicAnswer(micAnswered, canRecord, sayGettingReady, sayFocusing, view, busy, recording,
            lockedByTap, status, request, recorder, context, video, tilt, seconds, steady, viewfinder, paused,
            pauseViewfinder, blind, picture, sayVideoNotSaved, sayVideoSaved, focusLocked, lockCount, camera,
            exposureHeld, manual, lockSpot, focusAt, retried, recordWaiting, review, reviewOn, mode, live,
            videoLive, maxIso, jobs, scope, timer, countdown, torch)
    }
    // Back closes what is open over the viewfinder, one thing at a time; the delete question goes with its review.
    LaunchedEffect(review.value) { if (review.value == null) cameraClearAskDelete(askDelete) }
    // Enabled only while one of these is open; otherwise back is left to the activity and the
    // enclosing navigation.
    BackHandler(review.value != null || askDelete.value || qrOpen.value || recordWaiting.value,
        CameraScreenKtExternalSyntheticLambda18({ nav?.back() }, review, askDelete, qrOpen, recordWaiting))

    // Rebuilt on every composition, so the shutter always acts with the current mode, request and
    // strings.
    val shoot = CameraScreenLambda23(ready, facts, context, mode, busy, exposureHeld, picture, lockSpot, focusLocked,
        lockCount, view, camera, manual, live, paused, videoLive, maxIso, capture, request, saySaved, review, reviewOn,
        status, sayNotSaved, sayNotTaken, shotWaiting, jobs, scope, timer, countdown, torch)
    // Passed as the record shutter's onClick below; like shoot, it is rebuilt with the current
    // values on every composition.
    val record = CountdownAction(context, askMic, canRecord, sayGettingReady, sayFocusing, view, busy, recording,
        lockedByTap, status, request, recorder, video, tilt, seconds, steady, viewfinder, paused, pauseViewfinder, blind,
        picture, sayVideoNotSaved, sayVideoSaved, focusLocked, lockCount, camera, exposureHeld, manual, lockSpot, focusAt,
        retried, recordWaiting, review, reviewOn, mode, live, videoLive, maxIso, jobs, scope, timer, countdown, torch)

    // Everything inside reads LocalTurn, so the keys and overlays turn with the phone's tilt.
    CompositionLocalProvider(LocalTurn provides tilt.value.turn) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            // Takes the height left over by the two key rows below.
            Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black)) {
                AndroidView({ view }, Modifier.fillMaxSize())
                // The frame grabbed at the press covers the live viewfinder until it is cleared;
                // Crop fills and trims like the viewfinder's default fill-center scaling, so it
                // lines up.
                picture.value?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                // The grid and level read the prefs directly, unlike the settings copied into
                // local state above.
                if (prefs.grid.value) Thirds()
                if (prefs.level.value) {
                    val level = stringResource(R.string.settings_level)
                    Box(Modifier.fillMaxSize().semantics { LevelSemanticsLambda(0, level)(this) }) { Level() }
                }
                focusAt.value?.let { at ->
                    val side = 72.dp
                    // Half the ring's side in pixels centres the ring on the tap; for example 72
                    // dp at density 2 is 144 px, so a tap at (300, 500) puts the ring's corner at
                    // (228, 428).
                    val half = with(LocalDensity.current) { (side / 2).roundToPx() }
                    val unlock = stringResource(R.string.camera_unlock)
                    // A thicker border shows that the exposure is held as well as the focus.
                    Box(Modifier.offset { IntOffset(at.x.toInt() - half, at.y.toInt() - half) }.size(side)
                        .border(if (exposureHeld.value) 4.dp else 2.dp, Color.White, CircleShape)
                        .tap(unlock, focusLocked.value,
                            GalleryScreenLambda32(lockCount, camera, focusLocked, exposureHeld, manual, lockedByTap, focusAt, lockSpot))
                        .semantics { LevelSemanticsLambda(if (focusLocked.value) 0 else 16, unlock)(this) })
                }
                Column(Modifier.align(Alignment.TopCenter).padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Ptp.duration takes milliseconds, so 75 seconds of recording become 75000.
                    if (recording.value != null) Pill(Ptp.duration(seconds.longValue * 1000))
                    status.value?.let { Pill(it) }
                    note.value?.let { Pill(it) }
                }
                // Shown only while a count runs; tapping it cancels the count.
                if (countdown.intValue > 0) {
                    Countdown(countdown.intValue, Modifier.align(Alignment.Center)
                        .tap(stringResource(R.string.camera_cancel_timer), onClick = CancelCountdownAction(jobs, countdown)))
                }
                qr.value?.let { code ->
                    val open = stringResource(code.kind) + ": " + code.short
                    Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.tap(open) { qrOpen.value = true }.semantics { LevelSemanticsLambda(0, open)(this) }) { Pill(open) }
                        // Only the first action gets a key; a code with no actions shows just the
                        // pill.
                        QrActions.of(context, code).firstOrNull()?.let { action ->
                            HeaderButton(action.label, onClick = CameraScreenKtExternalSyntheticLambda18(qr, context, action, cantOpen, note))
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = Space.Margin.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                TimerKey(timer.value) {
                    // Steps to the next entry and wraps after the last; a value not in TIMERS
                    // gives indexOf -1 and so the first entry.
                    val next = KameraPlusAppKt.TIMERS[(KameraPlusAppKt.TIMERS.indexOf(timer.value) + 1) % KameraPlusAppKt.TIMERS.size] as Int
                    timer.value = next
                    prefs.timer.value = next
                    // apply() writes the value in the background so it lasts into the next start.
                    prefs.preferences.edit().putInt("timer", next).apply()
                }
                // Hidden while recording, since mode keys the camera effect and a switch would
                // bind the camera again mid-recording.
                if (request == null && recording.value == null) ModeSwitch(mode, Modifier)
                CircleKey(
                    when (flash.value) { Flash.Off -> Glyph.FlashOff; Flash.Auto -> Glyph.FlashAuto; Flash.Light -> Glyph.Flash },
                    stringResource(R.string.camera_flash),
                    stringResource(when (flash.value) { Flash.Off -> R.string.camera_flash_off; Flash.Auto -> R.string.camera_flash_auto; Flash.Light -> R.string.camera_flash_light }),
                ) {
                    // Cycles through the Flash entries in declared order and wraps after the last;
                    // the name, not the ordinal, is what is stored.
                    val next = Flash.entries[(flash.value.ordinal + 1) % Flash.entries.size]
                    flash.value = next
                    prefs.flash.value = next
                    prefs.preferences.edit().putString("flash", next.name).apply()
                }
            }
            Row(Modifier.fillMaxWidth().height(CameraBar.dp).padding(horizontal = Space.Margin.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Without nav a spacer of the key's size keeps the shutter centred under
                // SpaceBetween.
                if (nav != null) CircleKey(Glyph.Photo, stringResource(R.string.gallery_title),
                    onClick = CameraScreenLambda29(nav, qr, status.let { it as MutableState<Any?> }, 2)::invoke)
                else Spacer(Modifier.size(57.dp))
                // Photo mode always shows the shutter; video mode shows record when idle and stop
                // while recording.
                when {
                    mode == Mode.Photo -> Shutter(ShutterKind.Photo, stringResource(R.string.camera_shutter), !busy.value) { shoot() }
                    recording.value == null -> Shutter(ShutterKind.Record, stringResource(R.string.camera_record), !busy.value, record)
                    else -> Shutter(ShutterKind.Stop, stringResource(R.string.camera_stop), true) { cameraStop(steady, recording) }
                }
                if (nav != null) CircleKey(Glyph.Sliders, stringResource(R.string.settings_title)) { nav.open(Screen.Settings) }
                else Spacer(Modifier.size(57.dp))
            }
        }
        // Shown while a capture is under review, after the camera column.
        review.value?.let { taken ->
            val shown by produceState<ImageBitmap?>(null, taken) { with(ReviewPictureProducer(taken)) { produce() } }
            // A capture for another app waits in a private file that goes when the screen does.
            taken.file?.let { DisposableEffect(it.path) { LevelSemanticsLambda(11, it.path)(this) as DisposableEffectResult } }
            Column(Modifier.fillMaxSize().background(Color.White)) {
                Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black)) {
                    shown?.let { Image(it, stringResource(R.string.camera_review), Modifier.fillMaxSize()) }
                }
                Row(Modifier.fillMaxWidth().height(CameraBar.dp).padding(horizontal = Space.Margin.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Deleting only opens the question; the sheet below does the deleting.
                    CircleKey(Glyph.Trash, stringResource(R.string.camera_delete)) { askDelete.value = true }
                    // Kept: the capture stays where it is saved, or goes to the app that asked for it.
                    val keep: () -> Unit = if (request == null) CameraScreenKtExternalSyntheticLambda2(0) { review.value = it }
                    else { { busy.value = true; scope.launch { acceptReview(taken, onDone, request, badDestination, busy, status) } } }
                    Shutter(ShutterKind.Review, stringResource(R.string.camera_keep), !busy.value, keep)
                    CircleKey(Glyph.Camera, stringResource(if (taken.video) R.string.camera_record_again else R.string.camera_take_again),
                        onClick = CameraScreenKtExternalSyntheticLambda18({ _: Nothing? -> picture.value = null }, review, request, context, status))
                }
            }
            if (askDelete.value) {
                // Dismissing the sheet only clears the question; the review stays open.
                BottomSheet(stringResource(if (taken.video) R.string.camera_delete_video else R.string.camera_delete_photo), { cameraClearAskDelete(askDelete) }) {
                    sheetContent(request != null, taken, request, context, askDelete, review, status)
                }
            }
        }
        // Read into a local so the null check also covers the sheet's argument; the sheet closes
        // by clearing qrOpen and sends its messages to note.
        val code = qr.value
        if (qrOpen.value && code != null) QrSheet(code, { qrOpen.value = false }) { note.value = it }
    }
}

/** Takes a photo into a new file, which the capture's callback finishes, keeps or hands to review;
 *  the viewfinder's frame shows meanwhile. A lock is put back on the spot it was on afterwards. */
internal fun cameraShoot(
    facts: StillFacts, context: Context, mode: Mode, busy: MutableState<Boolean>, ready: MutableState<Boolean>,
    exposureHeld: MutableState<Boolean>, picture: MutableState<ImageBitmap?>, lockSpot: MutableState<Offset?>,
    focusLocked: MutableState<Boolean>, lockCount: IntArray, view: PreviewView, camera: MutableState<Camera?>,
    manual: MutableState<Pair<Long, Int>?>, live: LiveExposure, paused: MutableState<Boolean>,
    videoLive: MutableState<LiveExposure?>, maxIso: MutableIntState, capture: ImageCapture, request: Request?,
    sayPhotoSaved: String, review: MutableState<Review?>, reviewOn: MutableState<Boolean>, status: MutableState<String?>,
    sayPhotoNotSaved: String, sayPhotoNotTaken: String,
) {
    // A press while a shot or recording is under way, or before the camera is ready, is dropped
    // here and not queued.
    if (busy.value || !ready.value) return
    // busy stays true from here; this function does not clear it.
    busy.value = true
    status.value = null
    // A still of the viewfinder, shown over it by the screen; null when the view has no frame yet.
    picture.value = view.bitmap?.asImageBitmap()
    val taken = System.currentTimeMillis()
    // The file goes to the app's own cache; Locale.US keeps the time digits in the name ASCII
    // whatever the device language.
    val file = File(context.cacheDir, "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(taken)) + ".jpg")
    // The spot is read now, so the lock that is put back is the one in place at the press.
    val relock = RelockAction(lockSpot.value, focusLocked, lockCount, view, context, mode, camera, exposureHeld,
        manual, lockSpot, live, paused, videoLive, maxIso)
    // Built and invoked at once; the trailing call starts the capture.
    TakePictureAction(capture, file, ContextCompat.getMainExecutor(context), relock, busy, taken, Where.now(), facts,
        request, sayPhotoSaved, review, reviewOn, status, sayPhotoNotSaved, sayPhotoNotTaken)()
}

/** The capture options of a lock: the focus held where it settled, the exposure held (at [manual]'s
 *  time and ISO when given); without a lock the focus follows the scene as the mode wants. */
internal fun cameraOptions(mode: Mode, focusLocked: Boolean, exposureHeld: Boolean, manual: Pair<Long, Int>?): CaptureRequestOptions =
    CaptureRequestOptions.Builder().apply {
        // A lock uses single-shot AUTO so the focus stays where it settled; without one the
        // continuous mode fits the mode, with video's mode moving more smoothly than the picture
        // mode.
        setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, when {
            focusLocked -> CameraMetadata.CONTROL_AF_MODE_AUTO
            mode == Mode.Video -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            else -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        })
        // With manual values the auto-exposure is turned off and the sensor gets the time in
        // nanoseconds and the ISO, e.g. (10_000_000, 400) is 10 ms at ISO 400; a hold without them
        // locks auto-exposure; with no hold no exposure option is set at all.
        if (exposureHeld && manual != null) {
            setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, manual.first)
            setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, manual.second)
        } else if (exposureHeld) {
            setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
        }
    }.build()

/** Focuses and meters at ([x], [y]) on the view, then holds both there; [onDone] runs when that is
 *  done, or given up for a newer lock. */
internal fun cameraLock(
    lockCount: IntArray, view: PreviewView, context: Context, mode: Mode, camera: MutableState<Camera?>,
    focusLocked: MutableState<Boolean>, exposureHeld: MutableState<Boolean>, manual: MutableState<Pair<Long, Int>?>,
    lockSpot: MutableState<Offset?>, live: LiveExposure, paused: MutableState<Boolean>,
    videoLive: MutableState<LiveExposure?>, maxIso: MutableIntState, x: Float, y: Float, onDone: () -> Unit,
) {
    // With no camera bound, onDone runs at once and no state changes.
    val cam = camera.value ?: return onDone()
    // FocusFinish gets both this number and the array, so it can tell whether a newer lock or an
    // unlock has raised the count since.
    val index = ++lockCount[0]
    // The lock is shown at once; the exposure is only marked held, and manual values are only set,
    // once the finish runs.
    focusLocked.value = true
    exposureHeld.value = false
    manual.value = null
    lockSpot.value = Offset(x, y)
    val executor = ContextCompat.getMainExecutor(context)
    val handler = Handler(Looper.getMainLooper())
    val control = Camera2CameraControl.from(cam.cameraControl)
    // Auto-cancel is off, so the focus and metering are not dropped after the library's default
    // timeout of a few seconds.
    val action = FocusMeteringAction.Builder(view.meteringPointFactory.createPoint(x, y)).disableAutoCancel().build()
    val finish = FocusFinish(Ref.BooleanRef(), index, lockCount, mode, live, control, executor, onDone,
        focusLocked, exposureHeld, paused, videoLive, maxIso, manual)
    // The focus runs free for the new spot first; a camera that never answers is given up on.
    control.setCaptureRequestOptions(cameraOptions(mode, false, false, null))
        .addListener(FocusStart(cam, action, executor, handler, SystemClock.elapsedRealtime(), finish), executor)
    // The timer and the camera's answer both lead to finish; each lock gets its own finish object.
    handler.postDelayed(CameraScreenLambda35(finish, 0), 4000)
}

/** Lets go of the focus and exposure lock. */
internal fun cameraUnlock(
    lockCount: IntArray, camera: MutableState<Camera?>, focusLocked: MutableState<Boolean>,
    exposureHeld: MutableState<Boolean>, manual: MutableState<Pair<Long, Int>?>, lockedByTap: MutableState<Boolean>,
    focusAt: MutableState<Offset?>, lockSpot: MutableState<Offset?>,
) {
    // Raising the count makes any lock still in flight stale.
    lockCount[0]++
    focusLocked.value = false
    exposureHeld.value = false
    manual.value = null
    lockedByTap.value = false
    focusAt.value = null
    lockSpot.value = null
    camera.value?.let {
        // Clearing the options drops the AUTO focus, the exposure lock and any manual values, and
        // the metering is cancelled, so the camera goes back to its own continuous behaviour.
        Camera2CameraControl.from(it.cameraControl).clearCaptureRequestOptions()
        it.cameraControl.cancelFocusAndMetering()
    }
}

/** Runs [then] after the self-timer's count, or at once without one; one count at a time. */
internal fun cameraAfterCountdown(
    jobs: Array<Job?>, scope: CoroutineScope, timer: State<Int>, status: MutableState<String?>, mode: Mode,
    countdown: MutableIntState, camera: MutableState<Camera?>, torch: State<Boolean>, then: () -> Unit,
) {
    // While a count runs a second press is ignored, so there is only ever one count.
    if (jobs[0] != null) return
    status.value = null
    val wait = timer.value
    // With no timer the action runs at once on the calling thread; otherwise the job is stored so
    // it can be cancelled and so further presses are refused.
    if (wait == 0) then() else jobs[0] = scope.launch { afterCountdown(wait, mode, jobs, then, countdown, camera, torch) }
}

/** Stops the self-timer's count before it runs out. */
internal fun cameraCancelCountdown(jobs: Array<Job?>, countdown: MutableIntState) {
    jobs[0]?.cancel()
    // Emptying the slot lets a new count start; setting the count to 0 hides it on screen.
    jobs[0] = null
    countdown.intValue = 0
}

/** Starts a recording: once the camera's frames flow, with the focus and exposure locked first when
 *  the video setting wants them held; before that the press waits. */
internal fun cameraRecord(
    canRecord: Boolean, sayFocusing: String, view: PreviewView, busy: MutableState<Boolean>,
    recording: MutableState<Recording?>, lockedByTap: MutableState<Boolean>, status: MutableState<String?>,
    request: Request?, recorder: Recorder, context: Context, video: MutableState<VideoCapture<Recorder>?>,
    tilt: MutableState<Tilt>, seconds: MutableLongState, steady: MutableState<Steady?>, viewfinder: MutableState<Preview?>,
    paused: MutableState<Boolean>, pauseViewfinder: MutableState<Boolean>, blind: MutableState<Boolean>,
    picture: MutableState<ImageBitmap?>, sayGettingReady: String, sayVideoNotSaved: String, sayVideoSaved: String,
    focusLocked: MutableState<Boolean>, lockCount: IntArray, camera: MutableState<Camera?>,
    exposureHeld: MutableState<Boolean>, manual: MutableState<Pair<Long, Int>?>, lockSpot: MutableState<Offset?>,
    focusAt: MutableState<Offset?>, retried: MutableState<Boolean>, recordWaiting: MutableState<Boolean>,
    review: MutableState<Review?>, reviewOn: MutableState<Boolean>, mode: Mode, live: LiveExposure,
    videoLive: MutableState<LiveExposure?>, maxIso: MutableIntState,
) {
    // A press while busy or already recording does nothing.
    if (busy.value || recording.value != null) return
    // Before the frames flow the press is kept as recordWaiting, and the effect keyed on canRecord
    // in the screen tries again later.
    if (!canRecord) {
        recordWaiting.value = true
        status.value = sayGettingReady
        return
    }
    // busy is set before any lock starts, so a second press during focusing is ignored.
    busy.value = true
    val begin = CameraScreenLambda23(busy, status, request, recorder, context, recording, video, tilt, seconds, steady,
        viewfinder, paused, pauseViewfinder, blind, picture, view, sayGettingReady, sayVideoNotSaved, sayVideoSaved,
        lockedByTap, focusLocked, lockCount, camera, exposureHeld, manual, lockSpot, focusAt, retried, recordWaiting,
        review, reviewOn)
    // When the video focus setting is Locked and no lock is in place, the centre is locked first,
    // e.g. (540, 960) on a 1080 × 1920 view; cameraLock calls its onDone even without a camera or
    // when it gives up, so begin always runs.
    if (KameraPlusApp.prefs.videoFocus.value == VideoFocus.Locked && !focusLocked.value) {
        status.value = sayFocusing
        cameraLock(lockCount, view, context, mode, camera, focusLocked, exposureHeld, manual, lockSpot, live, paused,
            videoLive, maxIso, view.width / 2f, view.height / 2f) { begin() }
    } else {
        begin()
    }
}

/** Starts the Recorder into the caller's file, or a new video in the media store, with sound when
 *  the microphone is allowed; the recording's events go to RecordingEvents. */
internal fun cameraBegin(
    request: Request?, recorder: Recorder, context: Context, recording: MutableState<Recording?>,
    video: MutableState<VideoCapture<Recorder>?>, tilt: MutableState<Tilt>, seconds: MutableLongState,
    status: MutableState<String?>, steady: MutableState<Steady?>, viewfinder: MutableState<Preview?>,
    paused: MutableState<Boolean>, pauseViewfinder: MutableState<Boolean>, blind: MutableState<Boolean>,
    picture: MutableState<ImageBitmap?>, view: PreviewView, sayGettingReady: String, sayVideoNotSaved: String,
    sayVideoSaved: String, lockedByTap: MutableState<Boolean>, focusLocked: MutableState<Boolean>, lockCount: IntArray,
    camera: MutableState<Camera?>, exposureHeld: MutableState<Boolean>, manual: MutableState<Pair<Long, Int>?>,
    lockSpot: MutableState<Offset?>, focusAt: MutableState<Offset?>, retried: MutableState<Boolean>,
    recordWaiting: MutableState<Boolean>, review: MutableState<Review?>, reviewOn: MutableState<Boolean>,
) {
    // Non-null only when another app asked for a video, and only then do limits apply.
    val asked = request as? Request.Video
    val executor = ContextCompat.getMainExecutor(context)
    val taken = System.currentTimeMillis()
    seconds.longValue = 0
    // The video's orientation is fixed to the phone's tilt at the start.
    video.value?.targetRotation = tilt.value.surfaceRotation
    // Any failure to open the caller's output, or a missing request or output, leaves descriptor
    // null, and the video then goes to the media store.
    val descriptor = runCatching { request?.output?.let { context.contentResolver.openFileDescriptor(it, "rw") } }.getOrNull()
    // A limit of 0 means no limit to the Recorder, so ordinary recordings run unbounded.
    val limitMs = asked?.limitMs ?: 0L
    val limitBytes = asked?.limitBytes ?: 0L
    val pending = if (descriptor != null) {
        recorder.prepareRecording(context, FileDescriptorOutputOptions.Builder(descriptor)
            .setDurationLimitMillis(limitMs).setFileSizeLimit(limitBytes).build())
    } else {
        recorder.prepareRecording(context, MediaStoreOutputOptions.Builder(context.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            .setContentValues(ContentValues().apply {
                // Named from the start time, stored under DCIM/Camera, with the taken date in
                // milliseconds.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(taken)) + ".mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
                put(MediaStore.MediaColumns.DATE_TAKEN, taken)
            }).setDurationLimitMillis(limitMs).setFileSizeLimit(limitBytes).build())
    }
    // Audio is asked for only with the permission granted, since enabling it without one is
    // refused by the library; without it the video is silent.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        pending.withAudioEnabled()
    }
    steady.value?.let { s ->
        // The steadied frames are drawn while the take runs; the viewfinder may rest meanwhile and
        // show the steadied pictures instead.
        s.gl.post { s.take = Take() }
        if (pauseViewfinder.value) {
            // Detaching the surface stops frames reaching the viewfinder while paused.
            viewfinder.value?.setSurfaceProvider(null)
            paused.value = true
            s.onPicture = CameraScreenLambda38(executor, picture, paused, 0)::invoke
        }
    }
    val events = RecordingEvents(view, asked, descriptor, sayGettingReady, sayVideoNotSaved, request, taken,
        sayVideoSaved, seconds, picture, steady, paused, viewfinder, lockedByTap, focusLocked, lockCount, camera,
        exposureHeld, manual, focusAt, lockSpot, retried, status, recordWaiting, review, reviewOn)
    // Finalize clears the recording before the events see it, so the stop key turns back into
    // record whatever the outcome.
    recording.value = pending.start(executor) { event ->
        if (event is VideoRecordEvent.Finalize) recording.value = null
        events.accept(event)
    }
}

/** Ends the recording; the steadied take first draws out the frames it still holds. */
internal fun cameraStop(steady: MutableState<Steady?>, recording: MutableState<Recording?>) {
    // Posted before stop(), so the GL thread gets the moment of the press before the recording
    // ends.
    steady.value?.let { it.gl.post(SteadyTask(it, SystemClock.elapsedRealtimeNanos(), false)) }
    recording.value?.stop()
}

/** Drops the capture under review and goes back to the viewfinder. A photo for another app is only
 *  a private file; the caller's own video file stays to be recorded again. */
internal fun cameraRetake(request: Request?, context: Context, review: MutableState<Review?>, status: MutableState<String?>, taken: Review) {
    // The review closes first, so the viewfinder returns even when deleting fails.
    review.value = null
    status.value = null
    // A private file is always deleted; with no request the saved item is deleted; a video for
    // another app has no file and a request, so the caller's output is left in place.
    if (taken.file != null || request == null) taken.delete()
}

/** Deletes a reviewed capture: its private file, else its media store item. */
internal fun Review.delete() {
    // With neither a file nor a uri nothing is deleted.
    if (file != null) file.delete() else uri?.let { deleteRetake(KameraPlusApp.ctx, it) }
}

/** The lens of [camera], as the photos' EXIF tells it. */
internal fun lensOf(camera: Camera): Lens? = runCatching {
    val info = Camera2CameraInfo.from(camera.cameraInfo)
    // A missing characteristic makes a non-null assertion throw, which runCatching turns into a
    // null lens.
    val size = info.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!
    // The first focal length is used, and an aperture of 0 when none is listed.
    Lens(info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!!.first(),
        info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.firstOrNull() ?: 0f,
        size.width, size.height)
}.getOrNull()

/** The sensor and lens of [info] that the steadied video's optics are worked out from. */
internal fun steadyLens(info: CameraInfo): SteadyLens {
    val c = Camera2CameraInfo.from(info)
    // Not wrapped in runCatching, so a missing characteristic here throws to the caller.
    val active = c.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
    return SteadyLens(
        c.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!!.first().toDouble(),
        c.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!.width.toDouble(),
        c.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)!!.width,
        active.width(), active.height(),
        c.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90,
    )
}
