/*
 * Clears a shown note three seconds after it appears; a null note is left as it is.
 */
package app.kompakt.cameraplus.ui

import kotlinx.coroutines.delay

/** Das Hinweis-Pop-up klingt nach 3 s wieder ab. */
internal suspend fun clearNoteAfterDelay(note: androidx.compose.runtime.MutableState<String?>) {
    if (note.value != null) {
        delay(3_000)
        note.value = null
    }
}
