/*
 * Looks for a QR code only in photos, and only when the preference is on, decoding an image of
 * size 1600 on the IO dispatcher.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState

import app.kompakt.cameraplus.KameraPlusApp
import app.kompakt.cameraplus.QrCode
import app.kompakt.cameraplus.QrReader
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Thumbs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanQr(shot: Shot, codeState: MutableState<QrCode?>) {
    if (shot.video) return
    // QR-Erkennung nur, wenn sie in den Einstellungen aktiviert ist.
    if (!KameraPlusApp.prefs.qr.value) return
    val photo = withContext(Dispatchers.IO) {
        runCatching { Thumbs.photo(shot.uri, 1600) }.getOrNull()
    } ?: return
    // Load or decode failures end the scan silently.
    val qr = runCatching { QrReader.find(photo) }.getOrNull() ?: return
    // An already stored code is never overwritten.
    if (codeState.value == null) codeState.value = QrCode.parse(qr)
}
