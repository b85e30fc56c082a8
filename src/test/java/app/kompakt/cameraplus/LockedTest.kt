/*
 * Checks Locked's PIN hashing and its wrong-PIN wait. The wait is driven only through keys written
 * directly into Locked.pins and through the Robolectric clock. The wait test depends on step
 * order: the wait first counts down on the elapsed-time clock while the stored boot matches
 * Ptp.boot(), and the stored boot is then changed to force the wall-clock path.
 */
package app.kompakt.cameraplus

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockedTest {
    @Test
    fun pinHashIsStableAndSalted() {
        val salt = byteArrayOf(1, 2, 3)
        val h = Locked.hash("1234", salt)
        // Only the length, the repeatability and the dependence on both the PIN and the salt are
        // checked; the hash value itself is not.
        assertEquals(44, h.length)
        assertEquals(h, Locked.hash("1234", salt))
        assertNotEquals(h, Locked.hash("1235", salt))
        assertNotEquals(h, Locked.hash("1234", byteArrayOf(1, 2, 4)))
    }

    @Test
    fun wrongPinWaitCountsDownOnThisBootAndCarriesOverAReboot() {
        val pins = Locked.pins
        // A wrong-PIN wait of 30 s started now, on this boot.
        val now = SystemClock.elapsedRealtime()
        pins.edit().putInt("wrong", 3).putLong("waitFor", 30_000).putLong("waitFrom", now)
            .putLong("waitUntil", System.currentTimeMillis() + 30_000).putInt("boot", Ptp.boot()).commit()
        // On the same boot the remaining time is waitFor less the elapsed time since waitFrom: 30
        // 000 − 0 now, and 30 000 − 10 000 = 20 000 after the advance.
        assertEquals(30_000, Locked.waitMs())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        assertEquals(20_000, Locked.waitMs())
        // Another boot: the wall clock's end is carried over and restarted on this timeline.
        pins.edit().putInt("boot", Ptp.boot() + 1).putLong("waitUntil", System.currentTimeMillis() + 5_000).commit()
        // (the wall clock runs on between the two reads)
        assertTrue(Locked.waitMs() in 4_000..5_000)
        // The -7 default makes a missing key fail, so waitMs must have written the current boot
        // back.
        assertEquals(Ptp.boot(), pins.getInt("boot", -7))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        assertEquals(0, Locked.waitMs())
        assertFalse(pins.contains("waitFor"))
        // The expired wait's own keys go, but the count of wrong tries stays.
        assertEquals(3, pins.getInt("wrong", 0))
        Locked.clearTries(pins.edit()).commit()
        // The default of 7 shows that clearTries stores a zero rather than removing the key.
        assertEquals(0, pins.getInt("wrong", 7))
    }
}
