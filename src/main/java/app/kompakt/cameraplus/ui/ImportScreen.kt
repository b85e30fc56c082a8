/*
 * The import screen: the photos and videos found on a USB camera, on a card in a USB card reader
 * and in the folders picked on the SD card, each marked when it was imported before, and a header
 * key that copies the others into the gallery's "imported" album. It looks again whenever a USB
 * device or the SD card comes or goes (PagingSemantics #4), a USB device is allowed (PagingLambda18
 * #12), a folder is picked (PagingLambda18 #13, PagingCallbacks #8) or an import ends.
 */
package app.kompakt.cameraplus.ui

import android.hardware.usb.UsbDevice
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.kompakt.cameraplus.CardReader
import app.kompakt.cameraplus.Import
import app.kompakt.cameraplus.Ptp
import app.kompakt.cameraplus.R
import com.mudita.mmd.components.text.TextMMD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ImportScreen(nav: Nav?) {
    val ctx = LocalContext.current
    val card = remember { mutableStateOf(Import.card()) }
    // What was found; null while the screen looks (again).
    val found = remember { mutableStateOf<List<Import.Found>?>(null) }
    val again = remember { mutableIntStateOf(0) }
    val asking = remember { mutableStateOf<UsbDevice?>(null) }
    val onPhone = remember { mutableStateOf(false) }
    // Whether an import runs; the count of the last import after it.
    val copying = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    DisposableEffect(ctx) { PagingSemantics(ctx, card, found, again, 4)(this) as DisposableEffectResult }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) {
        PagingCallbacks(8, onPhone, again)(it)
    }
    LaunchedEffect(again.intValue) { if (again.intValue > 0) found.value = null }
    LaunchedEffect(found.value == null, again.intValue) {
        if (found.value != null) return@LaunchedEffect
        val sd = card.value
        found.value = withContext(Dispatchers.IO) {
            val known = Import.known()
            Ptp.find(known) + CardReader.find(known).orEmpty() + sd?.let { Import.folder(it, known) }.orEmpty()
        }
        asking.value = Ptp.waiting() ?: CardReader.waiting()
    }
    val list = found.value
    val left = list.orEmpty().filter { !it.done }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Header(stringResource(R.string.gallery_import), { nav?.back() }) {
            if (left.isNotEmpty()) HeaderButton(stringResource(R.string.import_button, left.size), !copying.value) {
                copying.value = true
                scope.launch {
                    copied.value = withContext(Dispatchers.IO) { Import.copy(left) }
                    copying.value = false
                    again.intValue++
                }
            }
        }
        PagedColumn(Modifier.fillMaxSize(), gap = 0.dp) {
            copied.value?.let { item("note") { Note(stringResource(R.string.import_copied, it)) } }
            asking.value?.let { d ->
                item("allow") {
                    SettingsLink(stringResource(R.string.import_allow, d.productName ?: d.deviceName),
                        stringResource(R.string.import_allow_detail), { PagingLambda18(12, d, again)() })
                }
            }
            if (CardReader.failed) item("failed") { Note(stringResource(R.string.import_failed)) }
            card.value?.let { sd ->
                item("folder") { SettingsLink(stringResource(R.string.import_pick_folder, sd.name), null, { PagingLambda18(13, pick, card)() }) }
            }
            if (onPhone.value) item("onPhone") { Note(stringResource(R.string.import_on_phone)) }
            when {
                list == null -> item("looking") { Note(stringResource(R.string.import_looking)) }
                list.isEmpty() -> item("nothing") {
                    Centred(Glyph.Albums, stringResource(R.string.import_nothing), stringResource(R.string.import_nothing_detail))
                }
                else -> for (f in list) item(f.shot.uri) { FoundRow(f) }
            }
        }
    }
}

/** A line of text on the screen's margin. */
@Composable
private fun Note(text: String) =
    TextMMD(text, Modifier.padding(horizontal = Space.Margin.dp, vertical = 12.dp), fontSize = 20.sp, style = MaterialTheme.typography.bodyLarge)

/** A found file: its thumbnail, its name, and its size, kind and whether it was imported before. */
@Composable
private fun FoundRow(f: Import.Found) {
    Row(
        Modifier.fillMaxWidth().height(88.dp).semantics(mergeDescendants = true) {}.padding(horizontal = Space.Margin.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(72.dp).background(Color(0xFFE6E6E6)), contentAlignment = Alignment.Center) {
            picture(f.shot, 160).value?.let { Image(it, null, Modifier.size(72.dp), contentScale = ContentScale.Crop) }
        }
        Column(Modifier.padding(start = 16.dp).weight(1f)) {
            TextMMD(f.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            val facts = listOfNotNull(Ptp.bytes(f.size), stringResource(R.string.import_tile_video).takeIf { f.shot.video },
                stringResource(R.string.import_done).takeIf { f.done })
            TextMMD(facts.joinToString(" · "), fontSize = 18.sp, style = MaterialTheme.typography.bodyMedium)
        }
    }
    RowDivider()
}
