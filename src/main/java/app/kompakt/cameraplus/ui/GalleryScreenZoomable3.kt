/*
 * Once zoom reaches at least 1.3x, waits briefly, crops the visible part of the sharp bitmap off
 * the main thread and passes any decoded QR text to the current callback.
 */
package app.kompakt.cameraplus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.unit.IntSize

import app.kompakt.cameraplus.QrReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun readQrAfterZoom(
    next: Float,
    size: IntSize,
    offset: Offset,
    sharp: MutableState<ImageBitmap?>,
    onCodeNow: State<(String) -> Unit>,
) {
    val image = sharp.value?.asAndroidBitmap() ?: return
    if (next < 1.3f || size.width == 0) { return }
    // This is a suspension point, so cancelling the caller within 400 ms skips the scan.
    delay(400)
    val part = withContext(Dispatchers.Default) { image.visiblePart(size, next, offset) } ?: return
    // Decoder exceptions are treated the same as finding no code.
    val code = runCatching { QrReader.find(part) }.getOrNull() ?: return
    // The callback is read from the state at this moment, so the latest one receives the code.
    onCodeNow.value(code)
}
