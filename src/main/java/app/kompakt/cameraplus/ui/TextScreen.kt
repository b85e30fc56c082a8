/*
 * The text read in a picture: first what it holds that can be acted on (phone numbers, addresses,
 * links, e-mail addresses), each opening a sheet of what can be done with it, then the whole text,
 * which the header's key copies.
 */
package app.kompakt.cameraplus.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.kompakt.cameraplus.Find
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.TextReader

/** The text that [capture]'s picture holds, read once. */
@Composable
fun TextScreen(capture: suspend () -> Bitmap?, onClose: () -> Unit) {
    val context = LocalContext.current
    val text = produceState<String?>(null) { readScreenText(capture) }
    val finds = remember(text.value) { TextReader.finds(text.value.orEmpty()) }
    val picked = remember { mutableStateOf<Find?>(null) }
    val open = remember { mutableStateOf(true) }
    val note = remember { mutableStateOf<String?>(null) }
    val noted = remember { mutableIntStateOf(0) }
    val copied = remember { mutableStateOf<String?>(null) }
    val copies = remember { mutableIntStateOf(0) }
    val clipLabel = stringResource(R.string.text_title)
    // A key of the sheet closes it, and the find it was for is let go.
    LaunchedEffect(open.value) { if (!open.value) { picked.value = null; open.value = true } }
    LaunchedEffect(note.value) { clearNoteAfterDelay(note) }
    BackHandler(onBack = onClose)
    // Over the viewer: touches stop here.
    Box(Modifier.fillMaxSize().background(Color.White).pointerInput(Unit) {}) {
        Column(Modifier.fillMaxSize()) {
            Header(stringResource(R.string.text_title), onClose) { GalleryScreenViewer12Lambda3("all", context, clipLabel, text, copied, copies)() }
            val read = text.value
            when {
                read == null -> Centred(Glyph.TextScan, stringResource(R.string.text_reading), null)
                read.isBlank() -> Centred(Glyph.TextScan, stringResource(R.string.text_none), null)
                else -> PagedColumn(Modifier.fillMaxSize(), gap = 0.dp) { CameraScreenLambda38(finds, picked, read, 5)(this) }
            }
        }
        note.value?.let { Pill(it, Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp)) }
        val find = picked.value
        if (find != null && open.value) {
            BottomSheet(stringResource(find.kind.title), { open.value = false }, find.text) {
                TextScreenSheetButtons(
                    TextReader.actions(context, find), context, find, stringResource(R.string.text_cant_open), clipLabel,
                    stringResource(R.string.text_copied), open, note, noted,
                )
            }
        }
    }
}
