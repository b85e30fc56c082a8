/*
 * What the app shows of a QR code: the sheet of what can be done with it, for the viewfinder's
 * codes and for the codes found in a photo.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.kompakt.cameraplus.QrActions
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.R

/** A sheet for [code]: a button for each thing QrActions can do with it, copy and cancel. Each
 *  button closes the sheet through [onClose]; [note] is told what happened when there is
 *  something to say (copied, or no app could open it). */
@Composable
fun QrSheet(code: QrCode, onClose: () -> Unit, note: (String) -> Unit) {
    val context = LocalContext.current
    val actions = remember(code) { QrActions.of(context, code) }
    val cantOpen = stringResource(R.string.qr_cant_open)
    val copied = stringResource(R.string.qr_copied)
    @Suppress("UNCHECKED_CAST")
    val buttons = QrSheetButtons(actions, onClose, context, note, cantOpen, code, copied) as @Composable () -> Unit
    BottomSheet(stringResource(code.kind), onClose, code.short, buttons)
}
