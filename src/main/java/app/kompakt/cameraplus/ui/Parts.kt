/*
 * Shared Compose pieces for the camera screens, all drawn as black outlines or fills on white.
 * Each touchable piece passes one text both to the tap modifier and to its content description.
 * Controls that must read upright when the device turns read LocalTurn during composition. They
 * rotate only their inner glyph or text, so the round background, its size and its touch area stay
 * fixed. Only picture does work off the main thread; the rest is plain layout with no state of its
 * own.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shot

import com.mudita.mmd.components.text.TextMMD

/** Height of the camera control bar. */
val CameraBar = 114f

/** Rotation, in degrees, applied to the contents of the controls; 0 means upright. */
val LocalTurn = staticCompositionLocalOf { 0f }

// ---- Sheet ------------------------------------------------------------------------------------

/**
 * Bottom sheet: the area above the sheet closes it when tapped, a black rule separates it, and the
 * white pad below holds a centred title, an optional subtitle and the body.
 */
@Composable
fun BottomSheet(title: String, onDismiss: () -> Unit, subtitle: String? = null, body: @Composable () -> Unit) {
    // The close label is read once and used twice: as the tap label and as the content description
    // of the dismiss area.
    val close = stringResource(R.string.common_close)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives this empty box all the height that the rule and the pad leave over.
        // That keeps the pad at the bottom, and a tap anywhere above it calls onDismiss.
        Box(
            Modifier.weight(1f).fillMaxWidth().tap(close, onClick = onDismiss)
                .semantics { contentDescription = close },
        )
        Box(Modifier.fillMaxWidth().height(Space.Rule.dp).background(Color.Black))
        // Children get 16 dp gaps on top of their own bottom padding.
        Column(
            Modifier.fillMaxWidth().background(Color.White).padding(
                start = 12.dp, top = 28.dp, end = 12.dp, bottom = 20.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title keeps an 8 dp bottom padding only when no subtitle follows; with a
            // subtitle that 8 dp moves onto the subtitle, so the gap before the body is 8 + 16 =
            // 24 dp either way.
            TextMMD(
                title,
                modifier = Modifier.padding(bottom = if (subtitle == null) 8.dp else 0.dp),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            if (subtitle != null) {
                // A long subtitle is cut to at most three lines with an ellipsis, so it cannot
                // push the body far down.
                TextMMD(
                    subtitle,
                    modifier = Modifier.padding(bottom = 8.dp),
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // body emits straight into this column, so its children are also centred and spaced 16
            // dp apart.
            body()
        }
    }
}

// ---- Centred message --------------------------------------------------------------------------

/** Centred message with a framed glyph, a title, an optional body text and an action slot. */
@Composable
fun Centred(glyph: Glyph, title: String, body: String?, action: @Composable () -> Unit = {}) {
    // Only horizontal padding is set; vertical placement comes from the fixed spacers, so the
    // frame starts 40 dp below the top of the parent.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        // The 64 dp frame uses the same 2.25 dp stroke as the other outlined pieces here.
        Box(Modifier.size(64.dp).border(2.25.dp, Color.Black, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
            GlyphIcon(glyph, size = 36)
        }
        Spacer(Modifier.height(32.dp))
        TextMMD(
            title,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        // With a null body no text is emitted, and the 24 dp spacer follows the title directly.
        if (body != null) {
            TextMMD(
                body,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        Spacer(Modifier.height(24.dp))
        // action defaults to an empty lambda, so without one the column ends with that spacer.
        action()
    }
}

// ---- Round key --------------------------------------------------------------------------------

/** Round white key with a glyph; faded when disabled. The glyph follows [LocalTurn]. */
@Composable
fun CircleKey(glyph: Glyph, description: String, state: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // LocalTurn is a static local, so changing its provided value recomposes everything under the
    // provider, not only the readers.
    val turn = LocalTurn.current
    // Size, fade, background, outline and tap all sit on the outer box, which never rotates. A
    // disabled key is drawn at 30% opacity, and enabled is also passed to tap.
    Box(
        Modifier.size(57.dp).alpha(if (enabled) 1f else 0.3f).background(Color.White, CircleShape)
            .border(2.25.dp, Color.Black, CircleShape).tap(description, enabled, onClick)
            .semantics {
                contentDescription = description
                // stateDescription is set only when a state is given, so a plain key announces
                // just its description.
                if (state != null) stateDescription = state
            },
        contentAlignment = Alignment.Center,
    ) {
        // A graphicsLayer rotation turns only the drawing; the glyph's measured size and position
        // stay as if upright.
        Box(Modifier.graphicsLayer(PartsLambda8(0, turn))) {
            GlyphIcon(glyph, size = 28)
        }
    }
}

// ---- Countdown tick ---------------------------------------------------------------------------

/** Large round plate showing the remaining seconds of the self-timer. */
@Composable
fun Countdown(seconds: Int, modifier: Modifier) {
    val turn = LocalTurn.current
    // The plate's description is the bare number, the same text that is drawn inside it.
    Box(
        modifier.size(136.dp).background(Color.White, CircleShape).border(3.dp, Color.Black, CircleShape)
            .semantics { contentDescription = "$seconds" },
        contentAlignment = Alignment.Center,
    ) {
        // Only the digits rotate; the 136 dp plate and its outline stay in place.
        TextMMD(
            seconds.toString(),
            modifier = Modifier.graphicsLayer(PartsLambda8(3, turn)),
            fontSize = 72.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

// ---- Header and detail controls ---------------------------------------------------------------

/** Outlined text button for the header; the touch target is 48 dp high, the outline 36 dp. */
@Composable
fun HeaderButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    // The outer box carries the 48 dp touch height and the tap, while the inner box draws the 36
    // dp outline. The touch area therefore reaches 6 dp past the outline above and below. The 4 dp
    // end padding is applied first, so it lies outside the touch area.
    Box(
        Modifier.padding(end = 4.dp).height(48.dp).tap(text, enabled, onClick)
            .semantics { contentDescription = text },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.height(36.dp).border(2.25.dp, Color.Black, shape).padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            TextMMD(
                text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** Rounded white label with a black outline; turned with [LocalTurn] when that is non-zero. */
@Composable
fun Pill(text: String, modifier: Modifier = Modifier) {
    val turn = LocalTurn.current
    // At turn 0 the modifier is used unchanged. Otherwise a layout step measures the content,
    // reports its unrotated width and height, and places it on a layer rotated by turn. Because
    // this step wraps the background, outline and padding, the whole pill turns. Neighbours still
    // lay out around the upright footprint, so a 90 degree turn can overlap them.
    Box(
        (if (turn == 0f) modifier else modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {
                placeable.placeWithLayer(0, 0, layerBlock = PartsLambda8(1, turn))
            }
        }).background(Color.White, RoundedCornerShape(50)).border(2.25.dp, Color.Black, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // One line with an ellipsis keeps the pill a single row high whatever the text length.
        TextMMD(
            text,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Full-width sheet button: filled black when [cancel] is set, otherwise outlined. */
@Composable
fun SheetButton(label: String, cancel: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // cancel chooses a black fill or a black outline, and the text colour below switches to white
    // or black to stay readable against it.
    Box(
        Modifier.fillMaxWidth().height(48.dp).then(
            if (cancel) Modifier.background(Color.Black, shape) else Modifier.border(2.25.dp, Color.Black, shape),
        ).tap(label, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        TextMMD(
            label,
            color = if (cancel) Color.White else Color.Black,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** The shutter button; its drawing depends on [kind], and the review kind adds a check mark. */
@Composable
fun Shutter(kind: ShutterKind, description: String, enabled: Boolean, onClick: () -> Unit) {
    // The fade and the tap cover the whole 84 dp box, and the canvas below is drawn at the same
    // size.
    Box(
        Modifier.size(84.dp).alpha(if (enabled) 1f else 0.3f).tap(description, enabled, onClick).semantics {
            contentDescription = description
        },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(84.dp)) {
            // The ring is always drawn, with its default radius of half the shorter side, 42 dp.
            // Every kind except Review adds a filled disc of radius 0.4 × 84 = 33.6 dp, leaving
            // about an 8 dp gap inside the ring.
            drawCircle(Color.Black, style = Stroke(width = 2.25.dp.toPx()))
            if (kind != ShutterKind.Review) drawCircle(Color.Black, radius = size.minDimension * 0.4f)
        }
        // For Review the disc is left out and a check glyph is composed over the canvas, centred
        // by the box.
        if (kind == ShutterKind.Review) GlyphIcon(Glyph.Check, size = 34)
    }
}

/** Self-timer key: a timer glyph when off, otherwise the number of seconds. */
@Composable
fun TimerKey(seconds: Int, onClick: () -> Unit) {
    val turn = LocalTurn.current
    // seconds == 0 means off. Any other value is passed twice: first as the count that selects the
    // plural form, then as the format argument, so 3 gives the plural label with 3 in it.
    val label = if (seconds == 0) stringResource(R.string.common_timer_off)
    else pluralStringResource(R.plurals.common_timer_seconds, seconds, seconds)
    Box(
        Modifier.size(57.dp).background(Color.White, CircleShape).border(2.25.dp, Color.Black, CircleShape)
            .tap(label, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.graphicsLayer(PartsLambda8(4, turn))) {
            // The visible text is the short form "3s", while the spoken description uses the full
            // plural label.
            if (seconds == 0) GlyphIcon(Glyph.Timer, size = 28)
            else TextMMD(
                "${seconds}s",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** Loads the picture of [shot] at [size] off the main thread; null until it is ready. */
@Composable
fun picture(shot: Shot, size: Int): State<ImageBitmap?> = produceState<ImageBitmap?>(null, shot, size) {
    // produceState starts at null and relaunches this block whenever shot or size changes,
    // cancelling a load still in progress. PictureLoader clears the value and loads through
    // Thumbs.of, which runs on the IO dispatcher; the result is assigned on the composition's
    // context, so callers must draw something in place of a null value.
    with(PictureLoader(shot, size)) { load() }
}
