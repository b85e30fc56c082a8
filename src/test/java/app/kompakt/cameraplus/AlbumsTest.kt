/*
 * Runs the Albums store under Robolectric through one scenario. It creates an album from a padded
 * name and adds ids to it, to an unknown album and to the imported album. It then forgets an id
 * everywhere, checks the saved albums.json file, and checks how an id is taken from a content URI
 * and from a card URI.
 */
package app.kompakt.cameraplus

import android.net.Uri
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlbumsTest {
    @Test
    fun createAddForgetAndTheImportedAlbum() {
        val trip = Albums.create("  Trip ")
        assertEquals("Trip", trip.name)
        Albums.add(trip.id, listOf(1, 2, 2))
        Albums.add(trip.id, listOf(2, 3))
        Albums.add("nobody", listOf(9))
        Albums.add("imported", listOf(3))
        // The 2 given twice across both adds is kept once, and the add to "nobody" leaves the list
        // of the user's albums holding only the trip.
        assertEquals(listOf(1L, 2L, 3L), Albums.get(trip.id)!!.members)
        assertEquals(listOf(trip.id), Albums.mine().map { it.id })
        assertEquals("Imported" to listOf(3L), Albums.get("imported")!!.let { it.name to it.members })
        // Forgetting 3 takes it out of both albums, so the imported album stays listed but empty.
        Albums.forget(listOf(3))
        assertEquals(listOf(listOf(1L, 2L), emptyList()), Albums.all.value.map { it.members })
        // Written to albums.json as the flow holds it.
        val saved = JSONArray(File(RuntimeEnvironment.getApplication().filesDir, "albums.json").readText())
        assertEquals("[1,2]", saved.getJSONObject(0).getJSONArray("members").toString())
        // A media store content URI gives its last path segment as the id, while a usbcard URI
        // gives null.
        assertEquals(5L, Albums.idOf(Shot(Uri.parse("content://media/external/images/media/5"), false, 0, 0, true, null)))
        assertNull(Albums.idOf(Shot(Uri.parse("usbcard://1/5"), false, 0, 0, false, null)))
    }
}
