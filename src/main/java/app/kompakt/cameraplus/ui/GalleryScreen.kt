/*
 * The gallery: the shots of the camera roll, of one folder or of an album, newest first and grouped
 * by day, on whole pages of thumbnails that turn with the side bar's arrows or a vertical swipe. A
 * tap on a thumbnail opens it; in selection mode taps pick thumbnails or whole days for sharing or
 * deleting. It loads again whenever the media store changes.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.Ptp
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs
import com.mudita.mmd.components.text.TextMMD
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/** The width of the side bar that turns the pages. */
private const val SideWidth = 48

/** The gallery of [album]: null is the camera roll (DCIM/Camera), "folder:" and a path one folder,
 *  anything else an album's id. */
@Composable
fun GalleryScreen(nav: Nav?, album: String? = null) {
    val context = LocalContext.current
    val selecting = remember(album) { mutableStateOf(false) }
    val picked = remember(album) { mutableStateOf(emptySet<Uri>()) }
    // The index of the shot shown whole, in the viewer's place.
    val open = remember(album) { mutableStateOf<Int?>(null) }
    val asking = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf<List<Shot>?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Raised by the header's buttons for an album's actions and the locked album's PIN.
    val editing = remember { mutableStateOf(false) }
    val pinning = remember { mutableStateOf(false) }
    // Raised while the album picker is open; a choice in it lowers it.
    val adding = remember { mutableStateOf(false) }
    val unlocked = remember { mutableStateOf(Locked.open.value) }
    // The PIN pad: a new PIN being chosen, its note, the digits typed and the first of the new PIN.
    val choosing = remember { mutableStateOf(false) }
    val pinNote = remember { mutableStateOf<String?>(null) }
    val entered = remember { mutableStateOf("") }
    val firstPin = remember { mutableStateOf<String?>(null) }
    // Shots to lock once a first PIN is set.
    val pendingLocks = remember { mutableStateOf<List<Shot>?>(null) }
    val version = remember { mutableIntStateOf(0) }
    val page = remember(album) { mutableIntStateOf(0) }
    val volumes = remember { mutableStateOf(MediaStore.getExternalVolumeNames(context).toList()) }
    val albums = Albums.all.collectAsState().value
    val shots = produceState(emptyList<Shot>(), album, version.intValue, unlocked.value, albums) { loadShots(album, unlocked) }
    DisposableEffect(volumes.value) { CameraScreenLambda38(version, volumes, context)(this) as DisposableEffectResult }
    LaunchedEffect(problem.value) { problemClearer(problem) }
    // The vault shows its shots only while open; it closes again when the app stops.
    LaunchedEffect(Unit) { Locked.open.collect { unlocked.value = it } }
    // The PIN button: the phone's own lock lets the owner choose a new PIN.
    LaunchedEffect(pinning.value) {
        if (pinning.value) { pinning.value = false; Locked.askPhone(context) { PagingSemantics(choosing, pinNote, entered, firstPin, 5)(it) } }
    }
    BackHandler(selecting.value) { SelectionAction(asking, selecting, picked, 1)() }
    @Suppress("UNCHECKED_CAST")
    val afterRequest = remember(shots) {
        CameraScreenLambda30(
            shots as MutableState<Any?>, picked as MutableState<Any?>, selecting as MutableState<Any?>,
            asking as MutableState<Any?>, version as MutableState<Any?>, 1,
        )
    }
    val confirm = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { afterRequest(it) }
    val lockedPill = stringResource(R.string.gallery_locked)
    val lockError = stringResource(R.string.gallery_error_lock)
    val lockConfirm = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult(),
        LockConfirmResult(lockedPill, lockError, problem, selecting, picked, asking, version))
    val unlockedPill = stringResource(R.string.gallery_unlocked)
    val unlockError = stringResource(R.string.gallery_error_unlock)
    val title = when {
        album == null -> stringResource(R.string.gallery_title)
        album == "locked" -> lockedPill
        album.startsWith("folder:") -> album.removePrefix("folder:").trimEnd('/').substringAfterLast('/')
        else -> Albums.get(album)?.name ?: stringResource(R.string.gallery_title)
    }
    val chosen = shots.value.filter { it.uri in picked.value }
    // The album picker's choice for the selection.
    val choose = GalleryActionHandler(ArrayList(chosen), album, stringResource(R.string.gallery_pill_removed_from, title.uppercase()), null,
        adding, problem, selecting, picked, asking, pendingLocks, lockedPill, lockConfirm, version, lockError)
    val index = open.value
    if (index != null && shots.value.isNotEmpty()) {
        Viewer(shots.value, index.coerceAtMost(shots.value.lastIndex), { open.value = it }, { open.value = null }) { version.intValue++ }
        return
    }
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            Header(title, { nav?.back() }) {
                if (nav != null) galleryContent(nav, album, true, shots.value.map { it.uri }, editing, pinning, selecting)
            }
            if (pendingLocks.value != null || choosing.value || (album == "locked" && !unlocked.value)) {
                Vault(choosing, pinNote, entered, firstPin, {
                    pendingLocks.value?.let { LockThemAction(it, pendingLocks, lockedPill, lockConfirm, problem, selecting, picked, asking, version, lockError)() }
                }, { if (pendingLocks.value != null) pendingLocks.value = null else nav?.back() }, Modifier.weight(1f))
            } else ShotPages(shots.value, page, selecting, picked, open, Modifier.weight(1f))
            if (selecting.value) {
                SelectBar(chosen.size, shots.value.size, { PagingLambda18(9, shots.value, picked)() },
                    SelectionAction(selecting, picked, asking, 0), buildList {
                        if (chosen.isNotEmpty()) {
                            if (album == "locked") add(Triple(Glyph.Lock, stringResource(R.string.gallery_unlock),
                                GalleryScreenLambda32(shots.value, picked, unlockedPill, unlockError, problem, selecting, asking, version)::invoke))
                            else {
                                add(Triple(Glyph.Share, stringResource(R.string.gallery_share)) { CameraScreenLambda29(shots.value, sharing, picked as MutableState<Any?>, 4)() })
                                add(Triple(Glyph.Albums, stringResource(R.string.gallery_add_to_album)) { adding.value = true })
                            }
                            add(Triple(Glyph.Trash, stringResource(R.string.gallery_delete)) { asking.value = true })
                        }
                    })
            }
        }
        problem.value?.let { Pill(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)) }
        if (asking.value) {
            BottomSheet(pluralStringResource(R.plurals.gallery_delete_question, chosen.size, chosen.size), { asking.value = false }) {
                ConfirmDeleteSheet(chosen, confirm, stringResource(R.string.gallery_error_delete), asking, selecting, picked, version, problem)
            }
        }
        sharing.value?.let { ShareScreen(it, GalleryScreenLambda41(sharing, selecting, picked, asking)) }
        if (nav != null) AlbumSheets(nav, album, editing, adding, choose)
    }
}

/** The zoom that a double tap on a video goes to. */
internal const val ZoomSmartScale = 2.5f

/** Shot [index] of [shots] shown whole, a photo to zoom into or a video to watch, under its time
 *  and its keys: details, share and delete. A swipe shows the next or the previous shot. */
@Composable
fun Viewer(shots: List<Shot>, index: Int, onIndex: (Int) -> Unit, onClose: () -> Unit, onDeleted: () -> Unit) {
    val shot = shots[index]
    val context = LocalContext.current
    val zoom = remember { ZoomState() }
    val video = remember(shot) { if (shot.video) VideoState(shot) else null }
    val details = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val code = remember(shot) { mutableStateOf<QrCode?>(null) }
    // The text screen: null while closed, true when it reads the zoomed part only.
    val reading = remember(shot) { mutableStateOf<Boolean?>(null) }
    val zoomPart = remember(shot) { arrayOfNulls<(() -> Bitmap?)>(1) }
    val taken = produceState<Long?>(null, shot) { with(TakenTimeProducer(shot)) { load() } }.value ?: shot.taken
    val next = NextShotAction(index, shots, onIndex)
    val back = { if (index > 0) onIndex(index - 1) }
    val confirm = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { PagingCallbacks(7, shot, onDeleted)(it) }
    LaunchedEffect(shot) { resetZoom(zoom) }
    LaunchedEffect(shot) { scanQr(shot, code) }
    LaunchedEffect(problem.value) { GalleryScreenViewer2Lambda1(problem).run() }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            Header(Ptp.dateTime(taken), onClose) { GalleryScreenViewer12Lambda3(video, shot, sharing, details, context, asking)() }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(Instant.ofEpochMilli(shot.taken).atZone(ZoneId.systemDefault()))
                if (video == null) {
                    Zoomable(shot, stringResource(R.string.gallery_photo, time), zoom, next, back, zoomPart) { code.value = QrCode.parse(it) }
                } else {
                    Watch(video, stringResource(R.string.gallery_video, time), zoom, next, back, problem)
                }
            }
            if (video == null) ZoomBar(zoom) { PagingLambda18(8, zoomPart, reading)() } else WatchControls(video, zoom)
        }
        problem.value?.let { Pill(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp)) }
        if (asking.value) {
            BottomSheet(stringResource(if (shot.video) R.string.gallery_delete_video else R.string.gallery_delete_photo), { asking.value = false }) {
                GalleryScreenViewer12Lambda3(confirm, asking, problem, shot, stringResource(R.string.gallery_error_delete), onDeleted)()
            }
        }
        if (details.value) Details(shot) { details.value = false }
        if (sharing.value) ShareScreen(listOf(shot)) { sharing.value = false }
        code.value?.let { QrSheet(it, { code.value = null }) { problem.value = it } }
        reading.value?.let { zoomed -> TextScreen({ ViewerBitmapLoader(zoomed, zoomPart, shot).load() }) { reading.value = null } }
    }
}

/** A photo that pinching, panning and a double tap zoom into, up to five times; unzoomed, a
 *  sideways swipe calls [onNext] or [onBack]. Zoomed in, it shows its sharp picture, puts in
 *  [zoomPart] what of it shows and reads a QR code there for [onCode]. */
@Composable
fun Zoomable(
    shot: Shot,
    description: String,
    zoom: ZoomState,
    onNext: () -> Unit,
    onBack: () -> Unit,
    zoomPart: Array<(() -> Bitmap?)?>,
    onCode: (String) -> Unit,
) {
    val base = picture(shot, 1080).value
    val sharp = remember(shot) { mutableStateOf<ImageBitmap?>(null) }
    val onCodeNow = rememberUpdatedState(onCode)
    val next = rememberUpdatedState(onNext)
    val previous = rememberUpdatedState(onBack)
    val zoomed = zoom.scale > 1f
    val zoomIn = stringResource(R.string.gallery_zoom_in)
    val zoomReset = stringResource(R.string.gallery_zoom_reset)
    LaunchedEffect(shot, zoomed) { loadSharpBitmap(zoomed, shot, sharp) }
    LaunchedEffect(zoom.scale, zoom.offset) { readQrAfterZoom(zoom.scale, zoom.area, zoom.offset, sharp, onCodeNow) }
    @Suppress("UNCHECKED_CAST")
    SideEffect { CameraScreenLambda29(zoomPart, sharp as MutableState<Any?>, zoom, 3)() }
    Box(
        Modifier.fillMaxSize().clipToBounds()
            .onSizeChanged { ZoomStateAction(zoom, 0)(it) }
            .pointerInput(zoom) { zoomGestures(zoom, { next.value() }, { previous.value() }) }
            .pointerInput(zoom) { detectTapGestures(onDoubleTap = { ZoomStateAction(zoom, 4)(it) }) }
            .semantics {
                contentDescription = description
                PagingSemantics("${Ptp.trim(zoom.scale)}×", zoomIn, zoomReset, zoom, 2)(this)
            },
    ) {
        val image = sharp.value ?: base
        if (image != null) {
            Image(image, null, Modifier.fillMaxSize().graphicsLayer { ZoomStateAction(zoom, 1)(this) }, contentScale = ContentScale.Fit)
        }
    }
}

/** A video in its place: its first picture with a play mark until it shows, then the player's
 *  picture. A tap shows or hides the controls, a double tap zooms; a sideways swipe calls [onNext]
 *  or [onBack]. A player that fails says so in [problem]. */
@Composable
private fun Watch(video: VideoState, description: String, zoom: ZoomState, onNext: () -> Unit, onBack: () -> Unit, problem: MutableState<String?>) {
    val cantPlay = stringResource(R.string.gallery_cant_play)
    val failed = remember(cantPlay) { mutableStateOf<() -> Unit>({ problem.value = cantPlay }) }
    val pauseLabel = stringResource(R.string.gallery_pause)
    val playLabel = stringResource(R.string.gallery_play)
    LaunchedEffect(video) { GalleryScreenViewer8Lambda1(video).run() }
    LaunchedEffect(video.playing, video.prepared) { pollVideoPosition(video) }
    LaunchedEffect(video.controls, video.playing) { WatchControlsTimeout(video).run() }
    DisposableEffect(video) { onDispose { video.player.release() } }
    Box(
        Modifier.fillMaxSize().clipToBounds()
            .onSizeChanged { ZoomStateAction(zoom, 2)(it) }
            .pointerInput(video) { zoomTapGestures({ video.controls = !video.controls }, zoom) }
            .then(if (zoom.scale == 1f) Modifier.sideSwipes(onNext, onBack) else Modifier)
            .semantics {
                contentDescription = description
                CameraScreenLambda38(video, pauseLabel, playLabel, 1)(this)
            },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            { PagingCallbacks(5, video, failed)(it) as TextureView },
            Modifier.aspectRatio(video.aspect ?: (9f / 16f)).graphicsLayer { ZoomStateAction(zoom, 3)(this) },
        )
        if (!video.showing) {
            val poster = picture(video.shot, 1080).value
            if (poster != null) Image(poster, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        if (!video.playing) PlayMark(Modifier.tap(playLabel, onClick = PlayPauseToggle(false, video)), true)
    }
}

/** Where the video is: the part played filled in; a drag or a tap along it moves there. */
@Composable
fun Timeline(video: VideoState) {
    val played = stringResource(R.string.gallery_played, Ptp.duration(video.positionMs), Ptp.duration(video.durationMs))
    val back = stringResource(R.string.gallery_seconds_back)
    val on = stringResource(R.string.gallery_seconds_on)
    Canvas(
        Modifier.fillMaxWidth().height(40.dp).scrub({ video.seek((it * video.durationMs).toLong(), false) }) { moved ->
            if (moved) video.seek(video.positionMs, true)
        }.semantics { PagingSemantics(played, back, on, video, 3)(this) },
    ) {
        val y = size.height / 2
        val end = if (video.durationMs > 0) size.width * video.positionMs / video.durationMs else 0f
        drawLine(Color.Black, Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
        drawLine(Color.Black, Offset(0f, y), Offset(end, y), 6.dp.toPx())
        drawCircle(Color.Black, 8.dp.toPx(), Offset(end, y))
    }
}

/** The shots in rows of three under their days' headers, as many rows as fit on a page. */
@Composable
private fun ShotPages(
    shots: List<Shot>,
    page: MutableIntState,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    open: MutableState<Int?>,
    modifier: Modifier,
) {
    val ahead = remember { mutableStateOf(false) }
    val previous = remember { mutableStateOf(false) }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val side = (maxWidth - SideWidth.dp) / 3
        val format = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG) }
        // Each row with its height and the room it needs: a day's header comes with its first row.
        val rows = mutableListOf<Triple<Dp, Dp, @Composable () -> Unit>>()
        val days = shots.withIndex().groupBy { Instant.ofEpochMilli(it.value.taken).atZone(ZoneId.systemDefault()).toLocalDate() }
        for ((day, group) in days) {
            val uris = group.map { it.value.uri }.toSet()
            rows += Triple(Space.Row.dp, Space.Row.dp + side) { DayHeader(format.format(day), uris, selecting, picked) }
            for (three in group.chunked(3)) rows += Triple(side, side) {
                Row { for ((index, shot) in three) Thumb(shot, index, side, selecting, picked, open) }
            }
        }
        val pages = mutableListOf(mutableListOf<@Composable () -> Unit>())
        var used = 0.dp
        for ((height, room, row) in rows) {
            if (used + room > maxHeight && pages.last().isNotEmpty()) { pages += mutableListOf<@Composable () -> Unit>(); used = 0.dp }
            pages.last() += row
            used += height
        }
        val shown = page.intValue.coerceIn(0, pages.lastIndex)
        val back = { page.intValue = maxOf(shown - 1, 0) }
        val forward = { page.intValue = minOf(shown + 1, pages.lastIndex) }
        // One swipe turns one page: its flag stays set until the next touch comes down.
        LaunchedEffect(ahead.value) { if (ahead.value) forward() }
        LaunchedEffect(previous.value) { if (previous.value) back() }
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.weight(1f).fillMaxHeight()
                    .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(false); ahead.value = false; previous.value = false } }
                    .pointerInput(Unit) { awaitPageSwipe(ahead, previous) },
            ) {
                for (row in pages[shown]) row()
            }
            SideBar(pages.size, shown, back, forward)
        }
    }
}

/** A day's header: a tap picks the whole day, or drops it when all of it is picked already. */
@Composable
private fun DayHeader(day: String, uris: Set<Uri>, selecting: MutableState<Boolean>, picked: MutableState<Set<Uri>>) {
    val pick: () -> Unit = {
        selecting.value = true
        PagingLambda18(11, uris, picked)()
    }
    val whole = selecting.value && picked.value.containsAll(uris)
    WhenHeader(if (whole) Color.LightGray else Color.White, pick, pick) { GalleryScreenWhenHeaderLambda(0, day)(this) }
}

/** One shot's thumbnail, with a play mark on videos and, in selection mode, its tick. */
@Composable
private fun Thumb(
    shot: Shot,
    index: Int,
    side: Dp,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    open: MutableState<Int?>,
) {
    val active = shot.uri in picked.value
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(Instant.ofEpochMilli(shot.taken).atZone(ZoneId.systemDefault()))
    val description = stringResource(if (shot.video) R.string.gallery_video else R.string.gallery_photo, time)
    Box(
        Modifier.size(side).padding(2.dp).background(Color(0xFFE6E6E6))
            .tap(description, onClick = SelectShotAction(active, shot, index, selecting, picked, open))
            .semantics {
                contentDescription = description
                if (selecting.value) selected = active
            },
    ) {
        val bitmap = picture(shot, 360).value
        if (bitmap != null) Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        if (shot.video) PlayMark(Modifier.align(Alignment.Center), false)
        if (selecting.value) Tick(active, Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}

/** A round tick: filled with a check mark when [on]. */
@Composable
fun Tick(on: Boolean, modifier: Modifier) {
    Box(
        modifier.size(28.dp).background(if (on) Color.Black else Color.White, CircleShape).border(2.25.dp, Color.Black, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (on) GlyphIcon(Glyph.Check, 20, Color.White)
    }
}

/** The play mark on a video, [large] where the video is shown whole. */
@Composable
fun PlayMark(modifier: Modifier, large: Boolean) {
    val side = if (large) 72 else 36
    Box(
        modifier.size(side.dp).background(Color.White, CircleShape).border(2.25.dp, Color.Black, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        GlyphIcon(Glyph.Play, side / 2)
    }
}

/** The page turner at the side: back on top, forward at the bottom, and between them a pill
 *  marking page [step] of [total]. */
@Composable
fun SideBar(total: Int, step: Int, onBack: () -> Unit, onForward: () -> Unit) {
    Column(
        Modifier.fillMaxHeight().width(SideWidth.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PageKey(stringResource(R.string.gallery_page_back), step > 0, 90f, onBack)
        Canvas(Modifier.size(36.dp, 10.dp), onDraw = StepBarDrawing(total, step))
        PageKey(stringResource(R.string.gallery_page_forward), step < total - 1, -90f, onForward)
    }
}

/** An arrow key of the side bar, faded and untappable unless [enabled]. */
@Composable
private fun PageKey(label: String, enabled: Boolean, turn: Float, onClick: () -> Unit) {
    Box(
        Modifier.size(48.dp).alpha(if (enabled) 1f else 0.3f).tap(label, enabled, onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.rotate(turn)) { BackArrow() }
    }
}

/** The bar of selection mode: how many are picked, all or none, and what can be done with them. */
@Composable
fun SelectBar(count: Int, total: Int, onAll: () -> Unit, onClose: () -> Unit, actions: List<Triple<Glyph, String, () -> Unit>>) {
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Box(Modifier.fillMaxWidth().height(Space.Rule.dp).background(Color.Black))
        Row(
            Modifier.fillMaxWidth().height(Space.Header.dp).padding(end = Space.GutterEnd.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TopIcon(Glyph.Close, stringResource(R.string.gallery_stop_selecting), onClick = onClose)
            TextMMD(
                pluralStringResource(R.plurals.gallery_selected, count, count), Modifier.weight(1f),
                fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium,
            )
            HeaderButton(stringResource(if (count == total) R.string.gallery_select_none else R.string.gallery_select_all), onClick = onAll)
            for ((glyph, label, action) in actions) TopIcon(glyph, label, onClick = action)
        }
    }
}

/** Ends selection mode: nothing stays picked and the question closes. */
internal fun stopSelecting(selecting: MutableState<Boolean>, picked: MutableState<Set<Uri>>, asking: MutableState<Boolean>) {
    selecting.value = false
    picked.value = emptySet()
    asking.value = false
}

/** After [chosen] were deleted: the selection ends, their thumbnails are dropped and the gallery
 *  loads again. */
internal fun galleryScreenDeleted(
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<Uri>>,
    asking: MutableState<Boolean>,
    version: MutableIntState,
    chosen: List<Any?>,
) {
    stopSelecting(selecting, picked, asking)
    chosen.forEach { Thumbs.forget(it as Shot) }
    version.intValue++
}
