/*
 * Checks how Prefs turns the entries of a SharedPreferences file into typed settings. It covers
 * the defaults on an empty file, values read back from stored names and numbers, the fallbacks for
 * names Prefs does not know, and that setMode writes through to the file.
 */
package app.kompakt.cameraplus

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    /**
     * Empties the "test" file and stores the given pairs in one commit; only String, Int and
     * Boolean values are written, and any other type is skipped.
     */
    private fun prefs(vararg stored: Pair<String, Any>): Prefs {
        val p = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        // Within one SharedPreferences edit, clear() is applied before the puts whatever the call
        // order, so the new entries survive it.
        p.edit().clear().apply {
            for ((k, v) in stored) when (v) {
                is String -> putString(k, v); is Int -> putInt(k, v); is Boolean -> putBoolean(k, v)
            }
        }.commit()
        return Prefs(p)
    }

    /**
     * The twelve settings in one fixed order, matched position by position against the expected
     * lists below.
     */
    private fun Prefs.values() = listOf(flash, mode, videoFocus, videoSize, steady, timer, location, qr, review, grid, level, pauseViewfinder).map { it.value }

    @Test
    fun defaultsStoredValuesAndFallbacks() {
        assertEquals(listOf(Flash.Off, Mode.Photo, VideoFocus.Locked, VideoSize.FullHd, Steadiness.Smooth, 0,
            false, true, true, false, false, false), prefs().values())
        val stored = prefs("flash" to "Auto", "mode" to "Video", "videoFocus" to "Continuous", "videoSize" to "Uhd",
            "steady" to "Standard", "timer" to 10, "location" to true, "qr" to false, "review" to false,
            "grid" to true, "level" to true, "pauseViewfinder" to true)
        assertEquals(listOf(Flash.Auto, Mode.Video, VideoFocus.Continuous, VideoSize.Uhd, Steadiness.Standard, 10,
            true, false, false, true, true, true), stored.values())
        // Unknown names and timers fall back; a bad steady name means Smooth, the old flag decides only without it.
        assertEquals(listOf(Flash.Off, Mode.Photo, Steadiness.Smooth, 0),
            prefs("flash" to "Torch", "mode" to "", "steady" to "Wobbly", "stabilize" to false, "timer" to 5).values().let { listOf(it[0], it[1], it[4], it[5]) })
        assertEquals(Steadiness.Off, prefs("stabilize" to false).steady.value)
    }

    @Test
    fun setModeStoresTheName() {
        val p = prefs()
        p.setMode(Mode.Video)
        assertEquals(Mode.Video, p.mode.value)
        // A fresh Prefs over the same file also reads Video, so setMode stored the name and did
        // not only change the in-memory value.
        assertEquals(Mode.Video, Prefs(p.preferences).mode.value)
    }
}
