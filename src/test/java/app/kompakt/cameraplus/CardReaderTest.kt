/*
 * Tests CardReader's scan of an attached card reader. It covers which photos and videos the reader
 * finds, which count as already done given a set of name and size pairs, and the usbcard URIs it
 * hands out. It also covers how the reader reports a reader without permission, a card without a
 * file system and a reader that has been removed. CardReader keeps state between calls, so each
 * test closes it and resets the fake host afterwards.
 */
package app.kompakt.cameraplus

import app.kompakt.cameraplus.host.ShadowUsbDeviceIds
import app.kompakt.cameraplus.host.ShadowUsbHostConnection
import app.kompakt.cameraplus.host.ShadowUsbHostManager
import app.kompakt.cameraplus.host.UsbHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbHostManager::class, ShadowUsbHostConnection::class, ShadowUsbDeviceIds::class])
class CardReaderTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun unplug() { CardReader.close(); UsbHost.reset() }

    @Test fun findListsTheCardsPhotosAndVideos() {
        CardImages.plugIn(CardImages.fat16(), tmp.root)
        // clip.mp4 with 10 bytes matches the card's entry, so only that file is done; NOTES.TXT
        // and the folders are not listed.
        val found = CardReader.find(hashSetOf("clip.mp4" to 10L))!!
        assertEquals(listOf("Beach at sunset.jpg" to false, "clip.mp4" to true, "IMG_0001.JPG" to false), found.map { it.name to it.done })
        assertEquals(listOf("image/jpeg", "video/mp4", "image/jpeg"), found.map { it.mime })
        assertEquals("usbcard://1002/0", found[0].shot.uri.toString())
        assertArrayEquals(CardImages.photo, CardReader.stream(found[0].shot.uri).readBytes())
        // the same reader again: the list is kept, only done is worked out anew
        assertTrue(CardReader.find(hashSetOf("Beach at sunset.jpg" to 1300L))!![0].done)
    }

    @Test fun aReaderWithoutPermissionOrACardWithoutFileSystem() {
        val usb = CardImages.usb
        CardImages.plugIn(ByteArray(64 * 512), tmp.root, granted = false)
        val reader = usb.deviceList.values.single()
        // Without permission, find gives null, failed stays false and waiting() returns the reader
        // still to be allowed.
        assertNull(CardReader.find(hashSetOf())); assertFalse(CardReader.failed); assertEquals(reader, CardReader.waiting())
        shadowOf(usb).addOrUpdateUsbDevice(reader, true)
        // Once permission is granted, the blank image holds no file system, so find is still null
        // but failed becomes true.
        assertNull(CardReader.find(hashSetOf())); assertTrue(CardReader.failed)
        shadowOf(usb).removeUsbDevice(reader)
        // After the reader is removed, failed is cleared again.
        assertNull(CardReader.find(hashSetOf())); assertFalse(CardReader.failed)
    }
}
