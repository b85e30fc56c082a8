/*
 * The paged list of the app's screens, for an e-ink screen that can't show a scrolling animation:
 * it shows as many whole rows as fit one page, turns a page at a time (a vertical swipe), can jump
 * to a row by its key, and shows where the page lies on a scroll bar at its side.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import app.kompakt.cameraplus.R
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Whether the column at a composite key last showed its bar, so that it comes back with the
 *  same width and the page is not laid out twice. */
internal val barSeen = HashMap<Int, Boolean>()

/**
 * [content] adds the rows ([PagedScope.item]); rows are [gap] apart. [jumpTo] is the key of a row
 * to show at the top of the page; [bar] shows the scroll bar when there is more than one page.
 * [flag2] and [flag3] are unused; callers leave them at their defaults.
 */
@Composable
@JvmName("PagedColumn_PfoAEA0")
fun PagedColumn(
    modifier: Modifier = Modifier,
    jumpTo: Any? = null,
    bar: Boolean = true,
    flag2: Boolean = false,
    flag3: Boolean = false,
    gap: Dp,
    content: PagedScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val history = remember { ArrayDeque<Int>() }
    // A row's page stop: the scroll value that shows it at the top, with its gap above it.
    val tops = remember { HashMap<Any, Int>() }
    // A row's top and height in the column.
    val bars = remember { HashMap<Any, Pair<Int, Int>>() }
    val breaks = remember { PageBreaks() }
    // Room added below the last row, so that the last page can start at a row like the others.
    val extra = remember { mutableIntStateOf(0) }
    val landed = remember { mutableIntStateOf(0) }
    // Bumped whenever a row moves or changes height.
    val placed = remember { mutableIntStateOf(0) }
    val pageJob = remember { arrayOfNulls<Job>(1) }
    val ahead = remember { mutableStateOf(false) }
    val previous = remember { mutableStateOf(false) }
    val gapPx = with(LocalDensity.current) { gap.roundToPx() }
    val barPlace = remember(bar, gapPx) {
        derivedStateOf(BarPlacer(scroll, bar, bars, breaks, gapPx, placed, extra))
    }
    val barKey = currentCompositeKeyHash
    val hasBar = remember { mutableStateOf(barSeen[barKey] ?: false) }
    LaunchedEffect(barPlace) { snapshotFlow { barPlace.value != null }.collect(BarSeenCollector(barKey, hasBar)) }
    LaunchedEffect(jumpTo) { pagedColumnJump(jumpTo, tops, pageJob, scroll, history, placed, extra, landed) }
    val forward = PageForwardAction(scroll, scroll.viewportSize, history, tops, breaks, extra, landed, pageJob, scope, 0)
    val back = PageBackAction(scroll, history, tops, breaks, landed, pageJob, scope, 0)
    // One swipe turns one page: its flag stays set until the next touch comes down.
    LaunchedEffect(ahead.value) { if (ahead.value) forward() }
    LaunchedEffect(previous.value) { if (previous.value) back() }
    val rows = PagedScope().apply(content).rows
    val forwardLabel = stringResource(R.string.page_forward)
    val backLabel = stringResource(R.string.page_back)
    Row(modifier) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .pointerInput(Unit) { awaitEachGesture { awaitFirstDown(false); ahead.value = false; previous.value = false } }
                .pointerInput(Unit) { awaitPageSwipe(ahead, previous) }
                .verticalScroll(scroll, enabled = false)
                // With more than one page, accessibility turns them by two actions.
                .then(if (hasBar.value) Modifier.semantics { PagingSemantics(forwardLabel, backLabel, forward, back, 0)(this) } else Modifier)
                .padding(bottom = with(LocalDensity.current) { extra.intValue.toDp() }),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            for (row in rows) key(row.key) {
                // A row that leaves takes its entries with it; CameraScreenLambda38 #4 keeps its place
                // in bars, counted in placed.
                DisposableEffect(row.key) { PagingCallbacks(9, tops, row)(this) as DisposableEffectResult }
                DisposableEffect(row.key) { PagingCallbacks(9, bars, row)(this) as DisposableEffectResult }
                Column(
                    Modifier.fillMaxWidth().onGloballyPositioned {
                        val y = (it.parentLayoutCoordinates?.localPositionOf(it, Offset.Zero) ?: Offset.Zero).y.toInt()
                        tops[row.key] = maxOf(0, y - gapPx)
                        CameraScreenLambda38(bars, row, placed, 4)(it)
                    },
                ) { row.content() }
            }
        }
        if (hasBar.value) {
            val draw = remember(barPlace) { PagingScrollBar(0, PagingAction(0, barPlace)) }
            val canBack = remember(barPlace) { derivedStateOf { barPlace.value?.takeIf { it.canBack } } }
            val more = remember(barPlace) { derivedStateOf { barPlace.value?.takeIf { it.more } } }
            Box(
                Modifier.fillMaxHeight().width(Space.PageSliver.dp).drawBehind {
                    if (barPlace.value != null) draw(this)
                },
            ) {
                PageKey(true, backLabel, PagingLambda18(14, scroll, canBack), back)
                PageKey(false, forwardLabel, PagingLambda18(14, scroll, more), forward)
            }
        }
    }
}

/** The step that turns to the next page: it starts at the first row that the page doesn't show
 *  whole, or 90% of a page on when one row is taller than the page. */
internal fun pagedColumnForward(
    scroll: ScrollState,
    pageHeight: Int,
    history: ArrayDeque<Int>,
    tops: HashMap<Any, Int>,
    breaks: PageBreaks,
    extra: MutableIntState,
    landed: MutableIntState,
): suspend () -> Unit = {
    val from = scroll.value
    // Where the rows end, without the room added below them.
    val end = scroll.maxValue + scroll.viewportSize - extra.intValue
    if (pageHeight > 0 && end > from + pageHeight) {
        val stops = tops.values + breaks.extra.values.flatten().map { it.first }
        val to = stops.filter { it > from && it <= from + pageHeight }.maxOrNull()
            ?: minOf(from + 9 * pageHeight / 10, end - pageHeight)
        if (to > scroll.maxValue) {
            extra.intValue = extra.intValue + (to - scroll.maxValue)
            withTimeoutOrNull(1000L) { snapshotFlow { scroll.maxValue }.first { it >= to - 2 } }
        }
        history.addLast(from)
        scroll.scrollBy((to - scroll.value).toFloat())
        landed.intValue = scroll.value
    }
}

/** The step back to the page before: the one the forward steps came from, while the column is
 *  still where it landed, or else the page that ends where this one starts. */
internal fun pagedColumnBack(
    scroll: ScrollState,
    history: ArrayDeque<Int>,
    tops: HashMap<Any, Int>,
    breaks: PageBreaks,
    landed: MutableIntState,
): suspend () -> Unit = {
    val from = scroll.value
    if (from > 0) {
        if (landed.intValue != from) history.clear()
        val page = scroll.viewportSize
        val to = history.removeLastOrNull() ?: run {
            val stops = tops.values + breaks.extra.values.flatten().map { it.first } + 0
            stops.filter { it < from && it >= from - page }.minOrNull() ?: maxOf(0, from - 9 * page / 10)
        }
        scroll.scrollBy((to - scroll.value).toFloat())
        landed.intValue = scroll.value
    }
}

/** A page key at the top ([up]) or the foot of the bar: a triangle, solid while [can] says a page
 *  lies that way and hatched when none does; a tap turns the page. */
@Composable
private fun BoxScope.PageKey(up: Boolean, label: String, can: () -> Any?, turn: () -> Unit) {
    Box(
        Modifier.align(if (up) Alignment.TopCenter else Alignment.BottomCenter).fillMaxWidth().height(Space.PageSliver.dp * 1.5f)
            .semantics { PagingCallbacks(0, label, can)(this) }
            .clickable(null, null, onClick = { PagingLambda18(0, can, turn)() })
            .drawBehind { PagingLambda19(can, up)(this) },
    )
}
