/*
 * Draws the scan sheet's buttons: one per QrAction that launches its intent, one that copies the
 * found text to the clipboard, and a cancel button. Every button closes the sheet by setting open
 * to false.
 */
package app.kompakt.cameraplus.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.Find
import app.kompakt.cameraplus.QrAction
import app.kompakt.cameraplus.R

/** Die Scan-Schaltflächen im Blatt (Aktionen öffnen, Kopieren, Abbrechen). */
@Composable
internal fun TextScreenSheetButtons(
    actions: List<QrAction>, ctx: Context, find: Find,
    cantOpen: String, clipLabel: String, copiedNote: String,
    open: MutableState<Boolean>,
    note: MutableState<String?>,
    noted: MutableIntState,
) {
    actions.forEach { action ->
        SheetButton(action.label, false) {
            // If starting the activity fails, for example when no app handles the intent, the
            // cantOpen note is shown; the sheet closes either way.
            runCatching { ctx.startActivity(action.intent) }
                .onFailure { note.value = cantOpen }
            open.value = false
        }
    }
    // The labels are resolved here because stringResource is composable and cannot be called
    // inside the click lambdas.
    val copyLabel = stringResource(R.string.text_copy)
    SheetButton(copyLabel, false) {
        val clipboard = ctx.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText(clipLabel, find.text))
        note.value = copiedNote
        open.value = false
        noted.intValue = 0
    }
    val cancelLabel = stringResource(R.string.text_cancel)
    SheetButton(cancelLabel, true) { open.value = false }
}
