/*
 * Reads an exFAT volume from its boot sector and directory entry sets. Init derives the sector and
 * cluster sizes, the FAT and heap byte offsets, the cluster count and the root cluster. It then
 * lists the root once so a volume label entry is captured, and any failure there is ignored. next
 * follows the FAT chain, and list decodes each file entry set into an Entry.
 */
package app.kompakt.cameraplus

import app.kompakt.cameraplus.CardFsKt.u16
import app.kompakt.cameraplus.CardFsKt.u32
import app.kompakt.cameraplus.CardFsKt.u64
import java.time.ZoneOffset

class ExFatFs(b: Bytes, boot: ByteArray) : CardFs(b) {
    private val fatAt: Long; override val heap: Long
    override val clusterSize: Int; override val clusters: Long; override val root: Entry
    override var label: String? = null; private set

    init {
        // Bytes 108 and 109 hold log2 values, so 9 and 3 give 512-byte sectors and 4096-byte
        // clusters.
        val bw = 1 shl (boot[108].toInt() and 0xff); clusterSize = bw * (1 shl (boot[109].toInt() and 0xff))
        // These fields count sectors, so multiplying by the sector size turns them into byte
        // offsets.
        fatAt = u32(80, boot) * bw; heap = u32(88, boot) * bw; clusters = u32(92, boot)
        root = Entry("", true, 0, 0L, u32(96, boot), false)
        runCatching { list(root) }
    }

    override fun next(cluster: Long): Long? {
        // Each FAT entry is 4 bytes; only 2..0xFFFFFFF6 name a next cluster, and higher values
        // such as end of chain return null.
        val e = u32(0, bytes.small(4, fatAt + cluster * 4)); return if (e in 2..0xFFFFFFF6) e else null }

    override fun list(dir: Entry): ArrayList<Entry> {
        val d = dirBytes(dir, if (dir === root || dir.cluster == root.cluster) null else dir.size)
        val out = ArrayList<Entry>()
        var i = 0
        while (i + 32 <= d.size) {
            val type = d[i].toInt() and 0xFF
            if (type == 0x00) break
            // Volume label entry: up to 11 UTF-16 units; a blank label is stored as null.
            if (type == 0x83) { val n = (d[i + 1].toInt() and 0xFF).coerceAtMost(11); label = (0 until n).map { u16(i + 2 + 2 * it, d).toChar() }.joinToString("").ifBlank { null } }
            if (type != 0x85) { i += 32; continue }
            val sec = d[i + 1].toInt() and 0xFF
            // A file set needs a stream entry and at least one name entry, and it must fit within
            // the buffer.
            if (sec < 2 || i + 32 * (sec + 1) > d.size) { i += 32; continue }
            val attr = u16(i + 4, d); val stamp = u32(i + 12, d)
            val s10 = d[i + 21].toInt() and 0xFF
            val off15 = d[i + 23].toInt() and 0xFF
            val off: ZoneOffset? =
                if (off15 and 0x80 != 0) ZoneOffset.ofTotalSeconds(((off15 shl 25) shr 25) * 15 * 60) else null
            // The first secondary entry must be a stream extension, otherwise the whole set is
            // skipped.
            if (d[i + 32].toInt() and 0xFF != 0xC0) { i += 32 * (sec + 1); continue }
            val er = i + 32
            val af = d[er + 1].toInt() and 0xFF
            val cl = u32(er + 20, d); val sz = u64(er + 24, d)
            val nl = d[er + 3].toInt() and 0xFF
            val nm = StringBuilder()
            var j = 2
            while (j <= sec) {
                val fr = i + j * 32
                // Name entries hold 15 UTF-16 units each; stop at the first non-name entry and
                // keep only nl characters.
                if (d[fr].toInt() and 0xFF != 0xC1) break
                for (k in 0 until 15) {
                    if (nm.length < nl) nm.append(u16(fr + 2 + 2 * k, d).toChar())
                }
                j++
            }
            // The high 16 bits are the date and the low 16 bits the time; s10 counts 10 ms steps.
            val t = dosTime(((stamp ushr 16).toInt()), (stamp and 0xFFFF).toInt(), s10 * 10, off)
            out.add(Entry(nm.toString(), attr and 0x10 != 0, sz, t, cl, af and 2 != 0))
            i += 32 * (sec + 1)
        }
        return out
    }
}
