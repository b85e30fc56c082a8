/*
 * Keeps named lists of shot ids in a JSON file, published through the flow all. add, create and
 * forget each derive a new list from the current value and hand it to save, which updates the flow
 * and then writes the file. All four are synchronized on the object, so these read-modify-write
 * steps run one at a time.
 */
package app.kompakt.cameraplus

import app.kompakt.cameraplus.KameraPlusApp.Companion.ctx
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

// Named lists of shot ids, kept in albums.json in the app's files dir.
object Albums {

    data class Album(val id: String, val name: String, val members: List<Long>) // ids as given by idOf

    // Read on each use, so it follows the app context (a test runs several apps in one process).
    private val file get() = File(ctx.filesDir, "albums.json")
    /**
     * A missing or malformed file leaves the list empty instead of throwing.
     */
    val all = MutableStateFlow<List<Album>>(runCatching { load() }.getOrDefault(emptyList()))

    private fun load(): List<Album> {
        val a = JSONArray(file.readText())
        return (0 until a.length()).map {
            val o = a.getJSONObject(it); val m = o.getJSONArray("members")
            Album(o.getString("id"), o.getString("name"), (0 until m.length()).map { j -> m.getLong(j) })
        }
    }
    fun get(id: String): Album? = all.value.firstOrNull { it.id == id }
        // "imported" always exists and carries its localized name
        ?.let { a -> if (id == "imported") a.copy(name = ctx.getString(R.string.albums_imported)) else a }
        ?: if (id == "imported") Album("imported", ctx.getString(R.string.albums_imported), emptyList()) else null
    /** The id in the last segment of a content:// uri; null for any other uri. */
    fun idOf(shot: Shot): Long? = shot.uri.takeIf { it.scheme == "content" }?.lastPathSegment?.toLongOrNull()
    private val imported = "imported"
    /** all albums except "imported" */
    fun mine(): List<Album> = all.value.filter { it.id != imported }

    // adds ids to an album; "imported" is created on first use
    @Synchronized fun add(id: String, ids: List<Long>) {
        val l = all.value.toMutableList()
        val i = l.indexOfFirst { it.id == id }
        if (i < 0) {
            if (id != imported) return     // other unknown ids are ignored
            // The stored name is a fixed placeholder; get swaps in the localized one.
            l.add(Album(imported, "Imported", ids.distinct()))
        } else l[i] = l[i].copy(members = (l[i].members + ids).distinct())
        save(l)
    }

    // id is "a" followed by the creation time in base 36
    @Synchronized fun create(name: String): Album {
        // For example, a creation time of 1000 ms gives the id "ars".
        val a = Album("a${System.currentTimeMillis().toString(36)}", name.trim(), emptyList())
        save(all.value + a); return a
    }
    // removes the given ids from every album
    @Synchronized fun forget(ids: List<Long>) {
        val s = ids.toSet()
        // Saves only if some album holds one of the ids, so unknown ids change neither the flow
        // nor the file.
        if (all.value.any { a -> a.members.any { it in s } }) save(all.value.map { it.copy(members = it.members.filter { m -> m !in s }) })
    }
    @Synchronized fun save(l: List<Album>) {
        // The flow updates before the write, so a failed write still leaves the new list visible.
        all.value = l
        val a = JSONArray(); l.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("members", JSONArray(it.members))) }
        // The temp file is renamed over albums.json instead of overwriting it in place.
        runCatching { val t = File(file.path + ".tmp"); t.writeText(a.toString()); t.renameTo(file) }
    }
}
