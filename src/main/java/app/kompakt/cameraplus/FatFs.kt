/*
 * Reads a FAT12/16/32 volume from its boot sector. The fields below find the FATs, the fixed root
 * area and the cluster heap. next follows one link of a cluster chain at a time, and list decodes
 * one directory's 32-byte entries, joining the long-name parts that come before each short entry
 * into its name.
 */
package app.kompakt.cameraplus

import java.io.IOException

private fun ByteArray.u16(i: Int) = CardFsKt.u16(i, this)
private fun ByteArray.u32(i: Int) = CardFsKt.u32(i, this)

/**
 * FAT12/16/32: a boot sector that says how big things are, a table on which every
 * cluster names the next, and entries 32 bytes long, with long names spread across
 * entries stored highest part first. Walking it is following next → next → null.
 */
class FatFs(bytes: Bytes, boot: ByteArray) : CardFs(bytes) {
	private val perSector = boot.u16(11)
	/**
	 * Bytes per sector times sectors per cluster. A zero in either field makes this unusable as a
	 * FAT boot sector, so init rejects it before any later field divides by it.
	 */
	override val clusterSize = perSector * (boot[13].toInt() and 0xFF)

	init {
		if (clusterSize == 0) throw IOException("Bad FAT boot sector")
	}

	private val reserved = boot.u16(14).toLong()
	private val fatCount = boot[16].toInt() and 0xFF
	private val rootEntries = boot.u16(17).toLong()
	/**
	 * The 16-bit FAT size is zero on FAT32, so the 32-bit field at offset 36 is used instead;
	 * totalSectors does the same for the total sector count.
	 */
	private val fatSectors = boot.u16(22).toLong().takeIf { it != 0L } ?: boot.u32(36)
	private val totalSectors = boot.u16(19).toLong().takeIf { it != 0L } ?: boot.u32(32)
	/**
	 * Rounds up to whole sectors: 512 entries times 32 bytes over 512-byte sectors gives 32. FAT32
	 * stores zero root entries, so its fixed root takes no room.
	 */
	private val rootSectors = (rootEntries * 32 + perSector - 1) / perSector

	private val fatAt = reserved * perSector
	private val rootAt = (reserved + fatCount * fatSectors) * perSector
	override val heap = rootAt + rootSectors * perSector
	override val clusters = (totalSectors * perSector - heap) / clusterSize
	/**
	 * The FAT type is chosen only by the cluster count, not by any type text in the boot sector.
	 */
	private val fat32 = clusters >= 65525
	private val fat12 = clusters < 4085
	override val label: String? = String(boot, if (fat32) 71 else 43, 11, Charsets.US_ASCII).trim()
		.takeIf { it.isNotEmpty() && it != "NO NAME" }
	/**
	 * Cluster 0 marks the fixed FAT12/16 root area, which list reads directly; FAT32 gives its
	 * root's first cluster at offset 44.
	 */
	override val root = Entry("", true, 0, 0, if (fat32) boot.u32(44) else 0, false)

	/**
	 * Only values from 2 up to the highest data-cluster number count as links. Free, bad and
	 * end-of-chain values return null and end a walk; for example, FAT32 entry 0x0FFFFFFF masks to
	 * itself and gives null.
	 */
	override fun next(cluster: Long): Long? = if (fat32) {
		(bytes.small(4, fatAt + cluster * 4).u32(0) and 0x0FFFFFFFL)
			.takeIf { it in 2L..0x0FFFFFF6L }
	} else if (fat12) {
		// Two 12-bit entries share three bytes; an odd cluster's entry is the high 12 bits.
		bytes.small(2, fatAt + cluster * 3 / 2).u16(0).let { if (cluster % 2 == 0L) it and 0xFFF else it shr 4 }
			.toLong().takeIf { it in 2L..0xFF6L }
	} else {
		bytes.small(2, fatAt + cluster * 2).u16(0).toLong().takeIf { it in 2L..0xFFF6L }
	}

	override fun list(dir: Entry): List<Entry> {
		// The root of FAT12/16 sits in its own fixed area right after the FATs.
		val buf = if (dir.cluster == 0L && !fat32)
			bytes.small((rootSectors * perSector).toInt(), rootAt)
		else dirBytes(dir, null)

		val out = mutableListOf<Entry>()
		// Long-name parts are indexed by part number minus one; longs holds how many parts the
		// current name expects.
		val longName = arrayOfNulls<String>(20)
		var longs = 0
		var off = 0
		while (off + 32 <= buf.size) {
			val first = buf[off].toInt() and 0xFF
			when {
				first == 0 -> return out
				// A deleted entry drops any pending long name, so it cannot attach to the next
				// short entry.
				first == 0xE5 -> longs = 0
				buf[off + 11].toInt() and 0xFF == 0x0F -> {
					// One of a handful of parts, highest-numbered first.
					val part = buf[off].toInt() and 0x1F
					// Bit 0x40 marks the part stored first, which carries the part count and
					// starts a fresh name.
					if (buf[off].toInt() and 0x40 != 0) { longs = if (part in 1..20) part else 0; longName.fill(null) }
					if (part in 1..20) {
						val seg = buildString {
							// These offsets hold the 13 UTF-16 characters of one part, split
							// across three ranges of the entry.
							for (at in intArrayOf(1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30)) {
								val ch = buf.u16(off + at)
								if (ch == 0 || ch == 0xFFFF) break   // end of name or padding
								append(ch.toChar())
							}
						}
						longName[part - 1] = seg
					}
				}
				buf[off + 11].toInt() and 0x08 != 0 -> longs = 0   // the volume's own label entry
				else -> {
					val nt = buf[off + 12].toInt() and 0xFF       // lowercase, told in the spare byte
					val raw = buf.copyOfRange(off, off + 11)
					if (raw[0].toInt() and 0xFF == 0x05) raw[0] = 0xE5.toByte()  // 0x05 stands in for 0xE5
					var base = String(raw, 0, 8, Charsets.ISO_8859_1).trimEnd()
					var ext = String(raw, 8, 3, Charsets.ISO_8859_1).trimEnd()
					if (nt and 0x08 != 0) base = base.lowercase()
					if (nt and 0x10 != 0) ext = ext.lowercase()
					var name = if (ext.isEmpty()) base else "$base.$ext"
					// The long name replaces the 8.3 name only if every expected part was seen.
					if (longs > 0 && (0 until longs).all { longName[it] != null })
						name = (0 until longs).joinToString("") { longName[it]!! }
					// The high word is at 20 and the low word at 26, so 0x0001 and 0x0002 give
					// cluster 0x10002.
					val cluster = (buf.u16(off + 20).toLong() shl 16) or buf.u16(off + 26).toLong()
					if (name != "." && name != "..")
						// Attribute bit 0x10 marks a directory; the size is at 28, the time word
						// at 22 and the date word at 24.
						out += Entry(name, buf[off + 11].toInt() and 0x10 != 0, buf.u32(off + 28),
							dosTime(buf.u16(off + 24), buf.u16(off + 22)), cluster, false)
					longs = 0
				}
			}
			off += 32
		}
		return out
	}
}
