/*
 * Builds small disk images byte by byte in memory for the card tests, and plugs them into the fake
 * USB host. Each writer fills in the boot sector fields, the allocation table chains and the
 * directory entries through little-endian helpers. It then copies the known photo and clip bytes
 * into the clusters those entries name, so the tests can read them back and compare. Every sector
 * and cluster is 512 bytes, so cluster c starts at the data area plus (c - 2) * 512.
 */
package app.kompakt.cameraplus

import android.hardware.usb.UsbManager
import app.kompakt.cameraplus.host.BotDisk
import app.kompakt.cameraplus.host.UsbHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDateTime

/** Tiny card images, 512-byte sectors and clusters: a FAT16 volume in an MBR partition and an
 *  unpartitioned exFAT volume, each holding a photo and a clip whose bytes are known. */
object CardImages {
    /**
     * Each byte is worked out from its index, so the expected contents are known exactly without
     * storing a file.
     */
    val photo = ByteArray(1300) { (it * 31 + 7).toByte() }
    val clip = ByteArray(700) { (it * 13 + 1).toByte() }
    val taken: LocalDateTime = LocalDateTime.of(2024, 5, 17, 10, 30, 20)
    /**
     * Packed FAT date: years since 1980 from bit 9, the month from bit 5 and the day in the low
     * bits, so 44, 5 and 17 give 2024-05-17 as in taken.
     */
    private const val DATE = (44 shl 9) or (5 shl 5) or 17
    /**
     * Packed FAT time: hours from bit 11, minutes from bit 5 and seconds halved in the low bits,
     * so 10 stands for the 20 seconds of taken.
     */
    private const val TIME = (10 shl 11) or (30 shl 5) or 10

    /**
     * Writes the low n bytes of v little-endian from at; a negative v such as -1 comes out as
     * all-ones bytes.
     */
    private fun ByteArray.le(at: Int, v: Long, n: Int) { for (k in 0 until n) this[at + k] = (v ushr 8 * k).toByte() }
    private fun ByteArray.put(at: Int, s: String) { s.toByteArray(Charsets.ISO_8859_1).copyInto(this, at) }
    /**
     * Each character becomes one 2-byte little-endian code unit.
     */
    private fun ByteArray.utf16(at: Int, s: String) = s.forEachIndexed { k, c -> le(at + 2 * k, c.code.toLong(), 2) }

    /** FAT16 from sector 64: "Beach at sunset.jpg" (long name, clusters 2 → 3 → 5), CLIP.MP4 stored
     *  lowercase (cluster 4, 10 bytes), NOTES.TXT, and DCIM/100CANON/IMG_0001.JPG, as cameras lay it.
     *  With [fat12] the same files lie on a volume of 2048 sectors, whose 1951 clusters make it FAT12. */
    fun fat16(fat12: Boolean = false): ByteArray {
        val sectors = if (fat12) 2048 else 8192
        val v = 64 * 512; val img = ByteArray(v + sectors * 512)
        // Fills the first partition entry of the master boot record at offset 446 with its type
        // byte, start sector 64 and length, then writes the 0xAA55 signature at the end of the
        // sector.
        img[446 + 4] = 0x06; img.le(446 + 8, 64, 4); img.le(446 + 12, sectors.toLong(), 4); img.le(510, 0xAA55, 2)
        img.put(v + 3, "MSDOS5.0"); img.le(v + 11, 512, 2); img[v + 13] = 1; img.le(v + 14, 1, 2); img[v + 16] = 2
        img.le(v + 17, 512, 2); img.le(v + 19, sectors.toLong(), 2); img.le(v + 22, 32, 2); img.put(v + 43, "CARD       ")
        img.le(v + 510, 0xAA55, 2)
        // The data area starts 97 sectors into the volume: 1 reserved sector, two 32-sector
        // tables, and 512 root entries of 32 bytes each, which take 32 sectors. That is why 2048
        // sectors leave the 1951 clusters named above.
        val heap = v + 97 * 512
        fun cluster(c: Int) = heap + (c - 2) * 512
        // Both table copies get the same chains; 0xFFFF ends a chain, so clusters 4, 6, 7 and 8
        // each hold a whole file or folder.
        for (fat in listOf(v + 512, v + 33 * 512))
            for ((c, next) in listOf(2 to 3, 3 to 5, 5 to 0xFFFF, 4 to 0xFFFF, 6 to 0xFFFF, 7 to 0xFFFF, 8 to 0xFFFF)) {
                if (!fat12) { img.le(fat + 2 * c, next.toLong(), 2); continue }
                // In a 12-bit table, entry c starts at byte c * 3 / 2 and shares a byte with its
                // neighbour. Even entries take the low 12 bits of the 16-bit word and odd ones the
                // high 12, and the neighbour's nibble is kept. For example, c = 3 is at offset 4:
                // it keeps the low nibble that belongs to entry 2 and stores 5 shl 4.
                val at = fat + c * 3 / 2; val word = CardFsKt.u16(at, img)
                img.le(at, (if (c % 2 == 0) word and 0xF000 or (next and 0xFFF) else word and 0xF or (next and 0xFFF shl 4)).toLong(), 2)
            }
        var at = v + 65 * 512
        // Appends a 32-byte short entry at at with the 8.3 name, the attribute, the byte nt, the
        // shared time and date, the first cluster and the size; nt is 0x18 only for CLIP.MP4,
        // which the reader lists as clip.mp4.
        fun entry(name: String, attr: Int, cl: Int, size: Int, nt: Int = 0) {
            img.put(at, name); img[at + 11] = attr.toByte(); img[at + 12] = nt.toByte(); img.le(at + 22, TIME.toLong(), 2)
            img.le(at + 24, DATE.toLong(), 2); img.le(at + 26, cl.toLong(), 2); img.le(at + 28, size.toLong(), 4); at += 32
        }
        entry("CARD       ", 0x08, 0, 0)
        // The long name splits into 13-character parts, here "Beach at suns" and "et.jpg". They
        // are written last part first, and the last part carries 0x40. Each part ends with a 0 and
        // is padded with 0xFFFF across the 13 fixed UTF-16 slots, and all parts sit just before
        // their short entry.
        val parts = "Beach at sunset.jpg".chunked(13)
        for (p in parts.indices.reversed()) {
            img[at] = ((p + 1) or (if (p == parts.lastIndex) 0x40 else 0)).toByte(); img[at + 11] = 0x0F
            val chars = (parts[p] + "\u0000").padEnd(13, '\uFFFF')
            intArrayOf(1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30).forEachIndexed { k, o -> img.le(at + o, chars[k].code.toLong(), 2) }
            at += 32
        }
        entry("BEACHA~1JPG", 0x20, 2, 1300); entry("CLIP    MP4", 0x20, 4, 10, nt = 0x18)
        entry("NOTES   TXT", 0x20, 0, 0); entry("DCIM       ", 0x10, 6, 0)
        // The folders' own entries go into their clusters: cluster 6 holds ., .. and 100CANON, and
        // cluster 8 holds IMG_0001.JPG, which is 3 bytes in cluster 7.
        at = cluster(6); entry(".          ", 0x10, 6, 0); entry("..         ", 0x10, 0, 0); entry("100CANON   ", 0x10, 8, 0)
        at = cluster(8); entry(".          ", 0x10, 8, 0); entry("..         ", 0x10, 6, 0); entry("IMG_0001JPG", 0x20, 7, 3)
        // The photo's 1300 bytes follow the chain 2 → 3 → 5: 512 go to cluster 2, 512 to cluster 3
        // and the last 276 to cluster 5. The clip entry says 10 bytes, so only those go into
        // cluster 4.
        photo.copyInto(img, cluster(2), 0, 512); photo.copyInto(img, cluster(3), 512, 1024); photo.copyInto(img, cluster(5), 1024)
        clip.copyInto(img, cluster(4), 0, 10); byteArrayOf(1, 2, 3).copyInto(img, cluster(7))
        return img
    }

    /** exFAT: label "SD CARD", Sunset.jpg (contiguous from cluster 5, modified at UTC+2, 1.5 s past
     *  the 2-second step), clip.mp4 (FAT chain 7 → 9, no zone) and DCIM/100MSDCF/DSC00001.JPG
     *  (folders in clusters 10 and 11, the photo's first 300 bytes in 12). */
    fun exfat(): ByteArray {
        // The volume is 64 sectors, with the table at sector 24 and the cluster heap at sector 32.
        val img = ByteArray(64 * 512); val fat = 24 * 512
        fun cluster(c: Int) = 32 * 512 + (c - 2) * 512
        // The boot sector gives the table offset 24, the heap offset 32 and the root directory
        // cluster 4, matching fat, cluster() and the root written below.
        img.put(3, "EXFAT   "); img.le(72, 64, 8); img.le(80, 24, 4); img.le(84, 8, 4); img.le(88, 32, 4); img.le(92, 30, 4)
        img.le(96, 4, 4); img[108] = 9; img[110] = 1; img.le(510, 0xAA55, 2)
        // Table entries are 4 bytes and -1 ends a chain. Sunset.jpg needs no entries because its
        // flags mark it contiguous, while clip.mp4 runs 7 → 9.
        for ((c, next) in listOf(4 to -1L, 7 to 9L, 9 to -1L)) img.le(fat + 4 * c, next, 4)
        var at = cluster(4)
        // The root starts with an 0x81 entry, then the label entry holding the 7 characters of "SD
        // CARD".
        img[at] = 0x81.toByte(); at += 32
        img[at] = 0x83.toByte(); img[at + 1] = 7; img.utf16(at + 2, "SD CARD"); at += 32
        // Writes a 96-byte set: an 0x85 entry with the attribute, the packed time and date, 150 ×
        // 10 ms and the zone byte; an 0xC0 entry with the flags, name length, first cluster and
        // size; and one 0xC1 entry with the name.
        fun file(name: String, cl: Int, size: Int, flags: Int, zone: Int, attr: Int = 0x20) {
            img[at] = 0x85.toByte(); img[at + 1] = 2; img[at + 4] = attr.toByte(); img.le(at + 12, (DATE.toLong() shl 16) or TIME.toLong(), 4)
            img[at + 21] = 150.toByte(); img[at + 23] = zone.toByte()
            img[at + 32] = 0xC0.toByte(); img[at + 33] = flags.toByte(); img[at + 35] = name.length.toByte()
            img.le(at + 52, cl.toLong(), 4); img.le(at + 56, size.toLong(), 8)
            img[at + 64] = 0xC1.toByte(); img.utf16(at + 66, name); at += 96
        }
        // Sunset's zone byte 0x80 or 8 gives 8 quarter hours, the +2 hours the test expects;
        // clip's zone 0 leaves its time local.
        file("Sunset.jpg", 5, 1000, 0x03, 0x80 or 8); file("clip.mp4", 7, 700, 0x01, 0); file("DCIM", 10, 512, 0x03, 0, 0x10)
        at = cluster(10); file("100MSDCF", 11, 512, 0x03, 0, 0x10)
        at = cluster(11); file("DSC00001.JPG", 12, 300, 0x03, 0)
        photo.copyInto(img, cluster(12), 0, 300)
        // Cluster 8 is filled with 0x55, so a reader that skipped the chain 7 → 9 would return
        // wrong bytes; the clip's 700 bytes split 512 into cluster 7 and 188 into cluster 9.
        photo.copyInto(img, cluster(5), 0, 1000); img.fill(0x55, cluster(8), cluster(9))
        clip.copyInto(img, cluster(7), 0, 512); clip.copyInto(img, cluster(9), 512)
        return img
    }

    val usb: UsbManager get() = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    /** Plugs a card reader holding [image] in, with permission. */
    fun plugIn(image: ByteArray, dir: File, granted: Boolean = true): BotDisk {
        // The image is written to card.img in dir and served through a BotDisk attached to a fake
        // card reader, which is then registered with the shadow UsbManager with the given
        // permission.
        val reader = UsbHost.cardReader()
        return BotDisk(File(dir, "card.img").apply { writeBytes(image) }).also {
            UsbHost.attach(reader, it); shadowOf(usb).addOrUpdateUsbDevice(reader, granted) }
    }
}
