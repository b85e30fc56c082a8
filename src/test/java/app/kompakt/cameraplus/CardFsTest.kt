/*
 * Checks the card file system readers against the images CardImages builds. Each test plugs an
 * image into the fake USB host, opens the reader as a USB disk and mounts it. It then compares
 * labels, names, sizes, times and file bytes with what the image writer put there. The helpers
 * read at most 2000 bytes of an entry, trimmed to the count readAt returns, and each test resets
 * the host afterwards so the next one starts unplugged.
 */
package app.kompakt.cameraplus

import app.kompakt.cameraplus.host.ShadowUsbDeviceIds
import app.kompakt.cameraplus.host.ShadowUsbHostConnection
import app.kompakt.cameraplus.host.ShadowUsbHostManager
import app.kompakt.cameraplus.host.UsbHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.ZoneId
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbHostManager::class, ShadowUsbHostConnection::class, ShadowUsbDeviceIds::class])
class CardFsTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun unplug() = UsbHost.reset()

    /**
     * Returns the BotDisk, whose commands record what the host sent it, paired with the mounted
     * volumes; single() fails the test unless exactly one device is attached.
     */
    private fun mount(image: ByteArray) = CardImages.plugIn(image, tmp.root) to
        CardFs.mount(UsbDisk.open(CardImages.usb, CardImages.usb.deviceList.values.single())!!)

    /**
     * 2000 bytes is more than either file, so one call returns everything from the offset to the
     * end; copyOf trims the buffer to the count readAt reports.
     */
    private fun CardFs.bytesOf(e: CardFs.Entry, at: Long = 0) = ByteArray(2000).let { it.copyOf(readAt(e, at, it, 0, it.size)) }

    @Test fun readsAFatVolumeInAnMbrPartition() {
        val (bot, parts) = mount(CardImages.fat16())
        val fs = parts.single() as FatFs
        // start: INQUIRY, TEST UNIT READY (unit attention), REQUEST SENSE, TEST UNIT READY, READ CAPACITY(10)
        assertEquals(listOf("120000002400", "000000000000", "030000001200", "000000000000", "25000000000000000000"), bot.commands.take(5))
        assertEquals("CARD", fs.label)
        val root = fs.list(fs.root)
        assertEquals(listOf("Beach at sunset.jpg", "clip.mp4", "NOTES.TXT", "DCIM"), root.map { it.name })
        val photo = root[0]
        // The FAT entry has no zone, so its time is expected as local time in the system zone.
        assertEquals(CardImages.taken.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), photo.modified)
        // clusters 2 → 3 → 5: one aligned two-cluster read, then a partial cluster
        assertArrayEquals(CardImages.photo, fs.bytesOf(photo))
        // from inside the first run to the end: 700 bytes, not the 2000 asked for
        assertArrayEquals(CardImages.photo.copyOfRange(600, 1300), fs.bytesOf(photo, 600))
        // Reading at offset 1300, the file's size, gives 0 bytes.
        assertEquals(0, fs.readAt(photo, 1300, ByteArray(1), 0, 1))
        assertEquals(listOf("IMG_0001.JPG" to 3L), fs.list(fs.list(root[3]).single()).map { it.name to it.size })
    }

    @Test fun followsTheTwelveBitTableOfASmallFatCard() {
        // With fat12 the volume has 2048 sectors and so few enough clusters that the reader has to
        // walk the 12-bit table; the files are otherwise the same.
        val fs = mount(CardImages.fat16(fat12 = true)).second.single() as FatFs
        val root = fs.list(fs.root)
        assertArrayEquals(CardImages.photo, fs.bytesOf(root[0]))   // clusters 2 → 3 → 5, even and odd entries
        assertEquals(listOf("IMG_0001.JPG" to 3L), fs.list(fs.list(root[3]).single()).map { it.name to it.size })
    }

    @Test fun readsAnUnpartitionedExFatVolume() {
        val fs = mount(CardImages.exfat()).second.single() as ExFatFs
        assertEquals("SD CARD", fs.label)
        val (sunset, clip) = fs.list(fs.root)
        assertEquals(listOf("Sunset.jpg" to 1000L, "clip.mp4" to 700L), listOf(sunset.name to sunset.size, clip.name to clip.size))
        // Sunset.jpg carries a zone of +2 hours, so its time is read at UTC+2 and not locally; the
        // extra 1500 ms come from the 10 ms field that CardImages sets to 150.
        assertEquals(CardImages.taken.toInstant(ZoneOffset.ofHours(2)).toEpochMilli() + 1500, sunset.modified)
        assertEquals(CardImages.taken.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + 1500, clip.modified)
        // The exFAT entry says 1000 bytes, so only the first 1000 of the 1300-byte photo come
        // back.
        assertArrayEquals(CardImages.photo.copyOf(1000), fs.bytesOf(sunset))
        assertArrayEquals(CardImages.clip, fs.bytesOf(clip))   // clusters 7 → 9, skipping 8
    }
}
