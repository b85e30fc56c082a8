/*
 * The albums: the camera roll, the albums made here, the imported album, the phone's other folders
 * and the locked album, each a row that opens it in the gallery, and a square that names a new
 * album, which then opens. The gallery's album sheets live here too: an album's actions (rename,
 * delete) and the picker that adds the selection to an album or takes it out of the one shown.
 */
package app.kompakt.cameraplus.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.R
import app.kompakt.cameraplus.Shot

@Composable
fun AlbumsScreen(nav: Nav) {
    val creating = remember { mutableStateOf(false) }
    val albums by Albums.all.collectAsState()
    val shots by produceState(emptyList<Shot>()) { @Suppress("UNCHECKED_CAST") value = runCatching { loadEverything()(this) as List<Shot> }.getOrDefault(emptyList()) }
    // An open name sheet closes first; then back leaves.
    val back = { PagingLambda18(1, nav::back, creating)(); Unit }
    BackHandler(onBack = back)
    val folders = shots.groupBy { it.folder.orEmpty() }
    val rows = buildList {
        add(albumRow(null, stringResource(R.string.gallery_title), shots.filter { it.folder.orEmpty().startsWith("DCIM/Camera/") }))
        for (album in albums.filter { it.id != "imported" } + Albums.get("imported")!!) {
            add(albumRow(album.id, album.name, shots.filter { Albums.idOf(it) in album.members }))
        }
        for ((folder, inside) in folders) if (folder.isNotEmpty() && !folder.startsWith("DCIM/Camera/")) {
            add(albumRow("folder:$folder", folder.trimEnd('/').substringAfterLast('/'), inside))
        }
        add(Row("locked", stringResource(R.string.gallery_locked), null, null, Glyph.Lock))
    }
    val open = remember(nav) { GalleryScreenWhenHeaderLambda(1, nav) }
    val new = stringResource(R.string.albums_new)
    Box(Modifier.fillMaxSize().background(Color.White)) {
        Column(Modifier.fillMaxSize()) {
            Header(stringResource(R.string.gallery_albums), back) {}
            PagedColumn(Modifier.fillMaxSize(), gap = 0.dp) {
                for (row in rows) item(row.id) { open(row) }
                item("new") { Box(Modifier.padding(Space.Margin.dp)) { AddSquare(new) { creating.value = true } } }
            }
        }
        if (creating.value) NameSheet(new, "", creating, PagingCallbacks(1, nav, creating))
    }
}

/** An album's row: its name, how many shots it holds, and the newest as its cover. */
@Composable
private fun albumRow(id: String?, name: String, shots: List<Shot>) =
    Row(id, name, pluralStringResource(R.plurals.albums_count, shots.size, shots.size), shots.firstOrNull(), Glyph.Albums)

/** The sheet that names an album: the name as typed, cut to what a name may hold, and Save, which
 *  hands it trimmed to [onName] unless it is blank; Cancel or a tap above closes it. */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun NameSheet(title: String, start: String, open: MutableState<Boolean>, onName: (String) -> Any?) {
    val name = remember { mutableStateOf<Any?>(start) }
    val label = stringResource(R.string.albums_name)
    // The field's accessibility actions: drop the last letter, clear the name.
    val actions = EditTextActions(stringResource(R.string.albums_delete_letter), stringResource(R.string.albums_clear),
        name as MutableState<String>, name, 0)
    BottomSheet(title, { open.value = false }) {
        BasicTextField(
            name.value as String, LevelStateUpdate(1, name),
            Modifier.fillMaxWidth().border(2.25.dp, Color.Black, RoundedCornerShape(12.dp)).padding(12.dp)
                .semantics { contentDescription = label; actions(this as SemanticsConfiguration) },
            textStyle = TextStyle(fontSize = 22.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { PagingCallbacks(2, onName, name)(this) }),
            singleLine = true,
        )
        SheetButton(stringResource(R.string.albums_save), false) { PagingLambda18(2, onName, name)() }
        SheetButton(stringResource(R.string.gallery_cancel), true) { open.value = false }
    }
}

/** The gallery's album sheets: [album]'s actions while [editing], then its new name after Rename;
 *  and while [picking], the picker that hands [choose] an album's id for the selection, "locked",
 *  or null to take it out of [album]. A new album named from the picker takes the selection. */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun AlbumSheets(nav: Nav, album: String?, editing: MutableState<Boolean>, picking: MutableState<Boolean>, choose: (String?) -> Unit) {
    val renaming = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val name = album?.let { Albums.get(it)?.name }.orEmpty()
    if (editing.value && album != null) BottomSheet(name, { editing.value = false }) { AlbumActionsSheet(album, nav, editing, renaming) }
    if (renaming.value) NameSheet(stringResource(R.string.albums_rename), name, renaming, PagingCallbacks(6, album, renaming))
    if (picking.value) {
        val rows = buildList {
            add(Row("new", stringResource(R.string.albums_new), null, null, Glyph.Plus))
            for (mine in Albums.mine()) if (mine.id != album) add(Row(mine.id, mine.name, null, null, Glyph.Albums))
            add(Row("locked", stringResource(R.string.gallery_locked), null, null, Glyph.Lock))
            if (album != null && album != "locked" && !album.startsWith("folder:")) {
                add(Row("out", stringResource(R.string.albums_remove), null, null, Glyph.Close))
            }
        }
        val content = albumRowContent({ CameraScreenLambda29(it, choose, creating as MutableState<Any?>, 1)() }, picking)
        BottomSheet(stringResource(R.string.gallery_add_to_album), { picking.value = false }) {
            PagedColumn(Modifier.fillMaxWidth().height((minOf(rows.size, 5) * 90).dp), gap = 0.dp) {
                for (row in rows) item(row.id) { content(row) }
            }
        }
    }
    if (creating.value) NameSheet(stringResource(R.string.albums_new), "", creating) { new: String ->
        creating.value = false
        choose(Albums.create(new).id)
    }
}
