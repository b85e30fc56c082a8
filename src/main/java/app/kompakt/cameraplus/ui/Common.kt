/*
 * The shared kit of the app's screens: headers, rows, keys, icons and the tap that they all use,
 * drawn black on white.
 */
package app.kompakt.cameraplus.ui

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface

import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.Ptp
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.Mode
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Sharing
import app.kompakt.cameraplus.Shot

import com.mudita.mmd.components.text.TextMMD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A tap with [label] as its action's name for accessibility, and no ripple, which an e-ink
 *  screen can't show. */
fun Modifier.tap(label: String, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(null, null, enabled, label, Role.Button, onClick)

// ---- Header -----------------------------------------------------------------------------------

/** A screen's top bar: a back arrow (faded and untappable unless [enabled]), the [title] on one
 *  line and the screen's own keys from [content] at the end, over a black rule. */
@Composable
fun Header(title: String, onBack: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    val back = stringResource(R.string.common_back)
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().height(Space.Header.dp).padding(end = Space.GutterEnd.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(Space.BackSlot.dp).alpha(if (enabled) 1f else 0.3f).tap(back, enabled, onBack)
                    .semantics { contentDescription = back },
                contentAlignment = Alignment.Center,
            ) {
                BackArrow()
            }
            TextMMD(
                title,
                modifier = Modifier.weight(1f),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
            content()
        }
        Box(Modifier.fillMaxWidth().height(Space.Rule.dp).background(Color.Black))
    }
}

/** A round touch target in a header holding [glyph]; [color] fills the round behind it, none by
 *  default. */
@Composable
fun TopIcon(glyph: Glyph, description: String, color: Color = Color.Transparent, onClick: () -> Unit) {
    Box(
        Modifier.size(48.dp).background(color, CircleShape).tap(description, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        GlyphIcon(glyph, 28)
    }
}

/** A day's header in a list: [content] is given the room left to fit its text into; a tap calls
 *  [onClick] and a long press [onOther]. [color] fills the header. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WhenHeader(color: Color, onClick: () -> Unit, onOther: () -> Unit, content: @Composable BoxWithConstraintsScope.() -> Unit) {
    BoxWithConstraints(
        Modifier.fillMaxWidth().heightIn(min = Space.Row.dp).background(color)
            .combinedClickable(null, null, onLongClick = onOther, onClick = onClick)
            .padding(horizontal = Space.Margin.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
        content = content,
    )
}

// ---- Rows -------------------------------------------------------------------------------------

/** A thin black rule under a row, from [inset] to near the end. */
@Composable
fun RowDivider(inset: Dp = Space.Margin.dp) {
    Box(Modifier.fillMaxWidth().padding(start = inset, end = Space.DividerEnd.dp).height(1.5.dp).background(Color.Black))
}

/** A row with a switch: a tap anywhere on it calls [onChange] with the opposite of [checked]. */
@Composable
fun SwitchRow(title: String, checked: Boolean, detail: String? = null, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row.dp)
            .toggleable(checked, null, null, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = Space.Margin.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTexts(title, detail, Modifier.weight(1f))
        // The row takes the taps, so the switch only shows the state.
        Switch(
            checked,
            onCheckedChange = null,
            modifier = Modifier.padding(start = 12.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = Color.Black, checkedBorderColor = Color.Black,
                uncheckedThumbColor = Color.Black, uncheckedTrackColor = Color.White, uncheckedBorderColor = Color.Black,
            ),
        )
    }
    RowDivider()
}

/** A settings row that opens another page, with an optional [detail] line under its label. */
@Composable
fun SettingsLink(label: String, detail: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row.dp).tap(label, onClick = onClick)
            .padding(horizontal = Space.Margin.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTexts(label, detail, Modifier.weight(1f))
    }
    RowDivider()
}

/** The bold label of a row and, when there is one, its detail line. */
@Composable
private fun RowTexts(label: String, detail: String?, modifier: Modifier) {
    Column(modifier) {
        TextMMD(label, fontSize = 22.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (detail != null) {
            TextMMD(detail, fontSize = 18.sp, lineHeight = 24.sp, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A label over its value, as the about page lists them. */
@Composable
fun ValueRow(label: String, value: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.Margin.dp, vertical = 10.dp)) {
        TextMMD(label, fontSize = 18.sp, style = MaterialTheme.typography.bodyMedium)
        TextMMD(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/** An album in a list: its cover (or its glyph) in a framed square, its name and its line. */
@Composable
fun AlbumRow(row: Row, description: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(88.dp).tap(description, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = description }
            .padding(horizontal = Space.Margin.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val shape = RoundedCornerShape(9.dp)
        Box(Modifier.size(64.dp).clip(shape).border(2.25.dp, Color.Black, shape), contentAlignment = Alignment.Center) {
            val cover = row.cover
            if (cover != null) {
                val bitmap = picture(cover, 192).value
                if (bitmap != null) Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else if (row.glyph != null) {
                GlyphIcon(row.glyph, 32)
            }
        }
        Column(Modifier.padding(start = 16.dp).weight(1f)) {
            TextMMD(
                row.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
                maxLines = 1, style = MaterialTheme.typography.titleMedium,
            )
            if (row.line != null) {
                TextMMD(row.line, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    RowDivider()
}

// ---- Keys -------------------------------------------------------------------------------------

/** A dotted square with a plus, which adds what [label] names. */
@Composable
fun AddSquare(label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(64.dp).tap(label, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Dotted(Modifier.fillMaxSize())
        GlyphIcon(Glyph.Plus, 32)
    }
}

/** An outlined key as wide as its parent. */
@Composable
fun WholeKey(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier.fillMaxWidth().height(57.dp).border(2.25.dp, Color.Black, shape).tap(label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        TextMMD(label, fontSize = 22.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/** A 24 dp radio ring, with a dot in it when [selected]. */
@Composable
fun RadioCircle(selected: Boolean, modifier: Modifier) {
    Canvas(modifier.size(24.dp), onDraw = RingDrawing(selected))
}

// ---- Drawings ---------------------------------------------------------------------------------

/** A rounded frame of black dots filling [modifier]'s area. */
@Composable
fun Dotted(modifier: Modifier) {
    Canvas(modifier) {
        val width = 2.25.dp.toPx()
        // A zero-length dash with round caps draws a dot; the gap is the distance between dots.
        drawRoundRect(
            Color.Black, Offset(width / 2, width / 2), Size(size.width - width, size.height - width),
            CornerRadius(12.dp.toPx()),
            Stroke(width, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0f, 7.dp.toPx()))),
        )
    }
}

/** A QR code's picture: the three finder squares and the timing rows of a 21-module code. */
@Composable
fun QrImage(modifier: Modifier) {
    Canvas(modifier) {
        val module = size.minDimension / 21
        fun square(x: Int, y: Int, side: Int, color: Color) =
            drawRect(color, Offset(x * module, y * module), Size(side * module, side * module))
        for ((x, y) in listOf(0 to 0, 14 to 0, 0 to 14)) {
            square(x, y, 7, Color.Black)
            square(x + 1, y + 1, 5, Color.White)
            square(x + 2, y + 2, 3, Color.Black)
        }
        for (i in 8..12 step 2) {
            square(i, 6, 1, Color.Black)
            square(6, i, 1, Color.Black)
        }
    }
}

/** [glyph] drawn [size] dp square in [color]. */
@Composable
fun GlyphIcon(glyph: Glyph, size: Int, color: Color = Color.Black) {
    Canvas(Modifier.size(size.dp), onDraw = GlyphDrawing(color, glyph))
}

/** One round-capped stroke of a glyph, its ends given as fractions of the glyph's [size]. */
internal fun glyphLine(scope: DrawScope, color: Color, size: Float, strokeWidth: Float, x1: Float, y1: Float, x2: Float, y2: Float) =
    scope.drawLine(color, Offset(x1 * size, y1 * size), Offset(x2 * size, y2 * size), strokeWidth, StrokeCap.Round)

// ---- Sheets -----------------------------------------------------------------------------------

/** The sheet that sends [shots] to an app that takes them; picking one, or a tap above the sheet,
 *  calls [onDismiss]. */
@Composable
fun ShareScreen(shots: List<Shot>, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val targets by produceState<List<Sharing.Target>?>(null, shots) { loadShareTargets(context, shots) }
    BottomSheet(stringResource(R.string.gallery_share_title), onDismiss) {
        val shown = targets.orEmpty()
        PagedColumn(Modifier.fillMaxWidth().height((minOf(shown.size, 5) * 76).dp), gap = 0.dp) {
            PagingSemantics(shown, context, shots, onDismiss)(this)
        }
    }
}

/** The facts of [shot]: when and with what it was taken, its settings, place, length, codecs and
 *  size, as far as it carries them. */
@Composable
fun Details(shot: Shot, onDismiss: () -> Unit) {
    val facts by produceState(emptyList<Pair<String, String>>(), shot) { value = withContext(Dispatchers.IO) { detailsOf(shot) } }
    BackHandler(onBack = onDismiss)
    // Over the viewer: touches stop here.
    Column(Modifier.fillMaxSize().background(Color.White).pointerInput(Unit) {}) {
        Header(stringResource(R.string.gallery_details), onDismiss) {}
        PagedColumn(Modifier.fillMaxSize(), gap = 0.dp) {
            for ((label, value) in facts) item(label) { ValueRow(label, value) }
        }
    }
}

private fun detailsOf(shot: Shot): List<Pair<String, String>> = buildList {
    val resolver = KameraPlusApp.ctx.contentResolver
    fun fact(label: Int, value: String?) { if (value != null) add(Ptp.of(label) to value) }
    val exif = if (shot.video) null else runCatching { resolver.openInputStream(shot.uri)?.use { ExifInterface(it) } }.getOrNull()
    fact(R.string.details_taken, Ptp.dateTime(exif?.let { Ptp.takenOf(it) } ?: shot.taken))
    if (exif != null) {
        fact(R.string.details_camera, Ptp.camera(exif))
        fact(R.string.details_lens, Ptp.lens(exif))
        fact(R.string.details_exposure, Ptp.exposure(exif))
        addAll(Ptp.settings(exif))
        fact(R.string.details_place, exif.latLong?.let { Ptp.place(it[0], it[1]) })
    }
    if (shot.video) {
        val retriever = MediaMetadataRetriever()
        runCatching {
            resolver.openFileDescriptor(shot.uri, "r")?.use { retriever.setDataSource(it.fileDescriptor) }
            fact(R.string.details_length, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let(Ptp::duration))
            fact(R.string.details_place, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)?.let(Ptp::iso6709))
        }
        retriever.release()
        val extractor = MediaExtractor()
        runCatching {
            extractor.setDataSource(KameraPlusApp.ctx, shot.uri, null)
            fact(R.string.details_codecs, (0 until extractor.trackCount)
                .mapNotNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.let(Ptp::codec) }.joinToString().ifEmpty { null })
        }
        extractor.release()
    }
    fact(R.string.details_size, runCatching { resolver.openFileDescriptor(shot.uri, "r")?.use { Ptp.bytes(it.statSize) } }.getOrNull())
}

/** The zoom keys under a photo: out and in a whole step, the zoom itself, which resets it, and
 *  the key that reads the text in the picture. */
@Composable
fun ZoomBar(zoom: ZoomState, onText: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(Space.Header.dp).background(Color.White).padding(horizontal = Space.GutterEnd.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TopIcon(Glyph.TextScan, stringResource(R.string.gallery_read_text), onClick = onText)
        Box(Modifier.weight(1f))
        ZoomKey("−", stringResource(R.string.gallery_zoom_out), zoom.scale > 1f) { GalleryScreenLambda64(zoom, 4)() }
        ZoomKey("${Ptp.trim(zoom.scale)}×", stringResource(R.string.gallery_zoom_reset), zoom.scale > 1f) { GalleryScreenLambda64(zoom, 0)() }
        ZoomKey("+", stringResource(R.string.gallery_zoom_in), zoom.scale < 5f) { GalleryScreenLambda64(zoom, 5)() }
    }
}

@Composable
private fun ZoomKey(text: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.height(48.dp).widthIn(min = 48.dp).alpha(if (enabled) 1f else 0.3f).tap(label, enabled, onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        TextMMD(text, fontSize = 22.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/** The controls under a video: play or pause, where it is and how long it lasts, and a key back
 *  to no zoom while zoomed in. */
@Composable
fun WatchControls(video: VideoState, zoom: ZoomState) {
    Row(
        Modifier.fillMaxWidth().height(Space.Header.dp).background(Color.White).padding(horizontal = Space.GutterEnd.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TopIcon(if (video.playing) Glyph.Pause else Glyph.Play, stringResource(if (video.playing) R.string.gallery_pause else R.string.gallery_play),
            onClick = PlayPauseToggle(video.playing, video))
        TextMMD(Ptp.duration(video.positionMs), fontSize = 18.sp, style = MaterialTheme.typography.bodyMedium)
        Box(Modifier.weight(1f).padding(horizontal = 12.dp)) { Timeline(video) }
        TextMMD(Ptp.duration(video.durationMs), fontSize = 18.sp, style = MaterialTheme.typography.bodyMedium)
        if (zoom.scale > 1f) ZoomKey("${Ptp.trim(zoom.scale)}×", stringResource(R.string.gallery_zoom_reset), true) { GalleryScreenLambda64(zoom, 1)() }
    }
}

/** The sheet shown when the vault holds shots but no PIN is set: the phone's own lock lets the
 *  owner choose one ([onOwner]); cancel, or a tap above the sheet, calls [onDismiss]. */
@Composable
fun PinMissing(onOwner: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    BottomSheet(stringResource(R.string.locked_pin_missing), onDismiss, stringResource(R.string.locked_pin_missing_detail)) {
        PinMissingUnlockButton(Locked.phoneLock(context), context, onOwner)
        SheetButton(stringResource(R.string.gallery_cancel), true, onDismiss)
    }
}

/** The app's version name, as the package manager gives it. */
@Composable
fun appVersion(): String {
    val context = LocalContext.current
    return remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
}

/** Photo and video, side by side; a tap on the other one switches to it. */
@Composable
fun ModeSwitch(mode: Mode, modifier: Modifier) {
    Row(modifier.border(2.25.dp, Color.Black, RoundedCornerShape(50)).padding(4.dp)) {
        for (each in Mode.entries) {
            val label = stringResource(if (each == Mode.Photo) R.string.camera_photo else R.string.camera_video)
            val on = each == mode
            Box(Modifier.background(if (on) Color.Black else Color.White, RoundedCornerShape(50))
                .tap(label, !on, PagingAction(1, each)::invoke).padding(horizontal = 14.dp, vertical = 6.dp)) {
                TextMMD(label, color = if (on) Color.White else Color.Black, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
