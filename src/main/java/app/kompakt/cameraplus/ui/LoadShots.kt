/*
 * Assigns the producer's value with the shots for the chosen album key. A null key reads the
 * camera folder, "locked" reads the private index only after unlocking, a "folder:" key reads one
 * exact folder, and any other key filters the whole gallery down to that album's saved ids. A
 * failed gallery query yields an empty list.
 */
package app.kompakt.cameraplus.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import app.kompakt.cameraplus.Albums
import app.kompakt.cameraplus.Locked
import app.kompakt.cameraplus.Shot
import app.kompakt.cameraplus.Shots
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Run the right query for the chosen bucket. */
suspend fun ProduceStateScope<List<Shot>>.loadShots(album: String?, unlocked: MutableState<Boolean>) {
    value = when {
        // LIKE with the trailing % also matches photos in subfolders under DCIM/Camera/.
        album == null -> queryShots("relative_path LIKE ?", "DCIM/Camera/%")

        // the Locked album is NEVER read until the owner has unlocked
        album == "locked" -> if (unlocked.value) lockedShots() else emptyList()

        // "folder:" marker: show exactly that folder's own photos
        album.startsWith("folder:") ->
            queryShots("relative_path = ?", album.removePrefix("folder:"))

        else -> {
            // a regular album: the members saved for it, matched by id
            val saved = Albums.get(album)?.members ?: emptyList()
            // A set gives a fast membership test per gallery row and collapses duplicate saved
            // ids.
            val members = saved.toSet()
            // No selection, so every gallery row is read, and this happens on the IO dispatcher.
            val all = withContext(Dispatchers.IO) { queryShots(null, null) }
            all.filter { Albums.idOf(it) in members }
        }
    }
}

/** Ask the system gallery; empty (not crashing) when it doesn't answer. */
private suspend fun queryShots(selection: String?, argument: String?): List<Shot> =
    try { Shots.query(selection, argument) } catch (_: Throwable) { emptyList() }

/** Locked photos are private files, not gallery rows — so read the index. */
private fun lockedShots(): List<Shot> = synchronized(Locked) {
    // Holds the Locked monitor while reading its items, ordered newest taken first.
    Locked.items.sortedByDescending { it.taken }.map { item ->
        val file = File(Locked.dir, item.file)
        Shot(
            uri = Uri.fromFile(file),
            video = item.video,
            mine = true,
            taken = item.taken,
            modified = file.lastModified(),
            folder = null,
        )
    }
}
