/*
 * Reads the screen text into a produceState value only once.
 */
package app.kompakt.cameraplus.ui

import app.kompakt.cameraplus.TextReader

/**
 * Den Bildschirmtext nur einmal lesen: noch nichts da -> auslesen; misslingt
 * das, gilt es als "kein Text".
 */
internal suspend fun androidx.compose.runtime.ProduceStateScope<String?>.readScreenText(
    capture: suspend () -> android.graphics.Bitmap?,
) {
    if (value != null) return
    // A null capture or any failure gives an empty string, so value is non-null afterwards and the
    // early return stops a second read.
    value = runCatching {
        val bmp = capture() ?: return@runCatching null
        TextReader.read(bmp)
    }.getOrNull().orEmpty()
}
