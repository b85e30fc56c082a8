/*
 * Reads FAT and exFAT file systems from a USB disk. The companion finds a file system at the disk
 * start or at MBR/GPT partition offsets and builds the matching subclass, which supplies the
 * label, root, directory listing, chain step and geometry. The base class turns an entry's cluster
 * chain into runs of consecutive clusters, cached per entry. It copies bytes from the cluster heap
 * through Bytes, both for whole directories and for file reads at any position. Cluster numbers
 * start at 2, so cluster c begins at heap + (c - 2) * clusterSize.
 */
package app.kompakt.cameraplus

import app.kompakt.cameraplus.CardFsKt.u16
import app.kompakt.cameraplus.CardFsKt.u32
import app.kompakt.cameraplus.CardFsKt.u64
import java.time.LocalDateTime
import java.time.ZoneId

/** A file system found on a card/disk. */
abstract class CardFs(protected val bytes: Bytes) {
    abstract val label: String?
    abstract val root: Entry
    abstract fun list(entry: Entry): List<Entry>
    /**
     * Returns the cluster after [cluster] in its chain, or null to end the walk in runs.
     */
    abstract fun next(cluster: Long): Long?

    protected abstract val heap: Long
    protected abstract val clusterSize: Int
    /**
     * Number of data clusters; valid cluster numbers are 2 until clusters + 2.
     */
    protected abstract val clusters: Long

    /**
     * Entry is a data class, so equal entries share one cached run list. A cached list is returned
     * whatever upTo a later call passes.
     */
    private val runsKept = Cache<Entry, List<LongArray>>(8, 0.75f, true)

    /**
     * Both a null limit and any larger limit become 16 MiB, and that byte count decides how many
     * clusters are gathered.
     */
    fun dirBytes(entry: Entry, limit: Long?): ByteArray {
        // directories are read up to 16 MiB
        val byteLimit = minOf(limit ?: 16_777_216L, 16_777_216L)
        val dirRuns = runs(entry, byteLimit)
        val length = dirRuns.sumOf { it[1] }
        // Three runs of one 32 KiB cluster each give a 98304-byte buffer. The 16 MiB cap keeps
        // toInt within Int range.
        val out = ByteArray(minOf(length * clusterSize, 16_777_216L).toInt())
        var pos = 0
        for (run in dirRuns) {
            // The last run is clipped to the space left in the buffer.
            val n = minOf(run[1] * clusterSize, (out.size - pos).toLong()).toInt()
            if (n <= 0) break
            bytes.big(heap + (run[0] - 2) * clusterSize, out, pos, n)
            pos += n
        }
        return out
    }

    fun readAt(entry: Entry, position: Long, buf: ByteArray, off: Int, len: Int): Int {
        // Returns the number of bytes copied, which is 0 at or past the end of the file and fewer
        // than len near the end.
        if (position >= entry.size) return 0
        val want = minOf(len.toLong(), entry.size - position).toInt()
        var done = 0
        var pos = position
        for (run in runs(entry, entry.size)) {
            val runBytes = run[1] * clusterSize
            // Skips whole runs that lie before position. With 4096-byte clusters, runs (10,2) and
            // (50,3), and position 9000, the first run's 8192 bytes are skipped and reading starts
            // 808 bytes into cluster 50.
            if (pos >= runBytes) {
                pos -= runBytes
                continue
            }
            val n = minOf(runBytes - pos, (want - done).toLong()).toInt()
            bytes.big(heap + (run[0] - 2) * clusterSize + pos, buf, off + done, n)
            done += n
            if (done >= want) break
            // Runs after the first one touched are read from their start.
            pos = 0
        }
        return done
    }

    /** (startCluster, clusterCount) runs for the entry, covering its first [upTo] bytes. */
    protected fun runs(entry: Entry, upTo: Long?): List<LongArray> {
        return runsKept[entry] ?: run {
            val out = mutableListOf<LongArray>()
            var cluster = entry.cluster
            // A start cluster outside the valid range, such as 0, yields an empty run list.
            if (cluster >= 2 && cluster < clusters + 2) {
                // Rounds bytes up to whole clusters, at least 1 and at most clusters; 5000 bytes
                // with 4096-byte clusters needs 2.
                val need = ((upTo!! + clusterSize - 1) / clusterSize).coerceIn(1L, clusters)
                if (entry.contiguous) {
                    // A contiguous entry becomes one run, clipped so it ends at the last valid
                    // cluster.
                    out += longArrayOf(cluster, minOf(need, clusters + 2 - cluster))
                } else {
                    // seen stops the walk if the chain loops back to a cluster already visited.
                    val seen = HashSet<Long>()
                    var got = 0L
                    while (cluster >= 2 && cluster < clusters + 2 && got < need && seen.add(cluster)) {
                        val last = out.lastOrNull()
                        // Adjacent clusters extend the current run, so the chain 5, 6, 7, 12
                        // becomes (5,3) and (12,1).
                        if (last != null && last[0] + last[1] == cluster) last[1]++
                        else out += longArrayOf(cluster, 1)
                        got++
                        cluster = next(cluster) ?: break
                    }
                }
            }
            out
        }.also { runsKept[entry] = it }
    }

    data class Entry(
        val name: String,
        val dir: Boolean,
        val size: Long,
        val modified: Long,
        /** First cluster of the data. */
        @JvmField val cluster: Long,
        /** Clusters are consecutive on disk, no chain to follow. */
        @JvmField val contiguous: Boolean,
    )

    companion object {
        /** Open whichever file system is on [disk], optionally at byte [offset]. */
        fun open(disk: UsbDisk, offset: Long): CardFs? {
            val bytes = Bytes(disk, offset)
            val head = bytes.small(512, 0)
            // exFAT is recognised by its name field before the 0xAA55 signature is checked. A FAT
            // candidate must pass the sanity checks or null is returned.
            return when {
                // exFAT boot sector: "EXFAT   " at offset 3.
                String(head, 3, 8, Charsets.US_ASCII) == "EXFAT   " -> ExFatFs(bytes, head)
                u16(510, head) != 0xAA55 -> null
                else -> {
                    // FAT sanity: bytesPerSector ∈ {512,1024,2048,4096}, spc power of 2, FATs > 0.
                    val bps = u16(11, head)
                    val spc = head[13].toInt() and 0xff
                    // spc and (spc - 1) is 0 only for powers of two, so 8 passes and 6 fails.
                    if (bps in setOf(512, 1024, 2048, 4096) && spc != 0 &&
                        spc and (spc - 1) == 0 && head[16].toInt() and 0xff > 0
                    ) FatFs(bytes, head) else null
                }
            }
        }

        /** Every mountable file system on the disk: the raw disk if it holds one, else
         *  those at the MBR's (or GPT's) partitions. */
        fun mount(disk: UsbDisk): List<CardFs> {
            val offsets = mutableListOf<Long>()
            val bytes = Bytes(disk, 0)
            // A file system at byte 0 means the disk is unpartitioned, and partition tables are
            // not read.
            val head = open(disk, 0)
            if (head != null) return listOf(head)

            val mbr = bytes.small(512, 0)
            if (u16(510, mbr) == 0xAA55) {
                for (slot in 0 until 4) {
                    val entry = 446 + slot * 16
                    val partType = mbr[entry + 4].toInt() and 0xff
                    val start = u32(entry + 8, mbr)
                    when {
                        // Type 0xEE marks a protective MBR, so the GPT header is read from the
                        // second block. The header gives the entry array's block at 72, the entry
                        // count at 80 (capped at 128) and the entry size at 84.
                        partType == 0xEE -> {
                            // GPT
                            val gptBlock = bytes.small(92, disk.blockSize.toLong())
                            if (gptBlock.decodeToString(0, 8) == "EFI PART") {
                                val entriesAt = u64(72, gptBlock) * disk.blockSize
                                val count = minOf(u32(80, gptBlock).toInt(), 128)
                                val size = u32(84, gptBlock).toInt()
                                for (i in 0 until count) {
                                    val e = bytes.small(48, entriesAt + i * size.toLong())
                                    // an all-zero type GUID marks an unused entry
                                    if ((0 until 16).any { e[it] != 0.toByte() }) {
                                        // Each used entry's first block, at offset 32, is
                                        // converted to a byte offset.
                                        offsets += u64(32, e) * disk.blockSize
                                    }
                                }
                            }
                        }
                        // Other non-empty slots use the MBR start block times the block size.
                        partType != 0 && start > 0 -> offsets += start * disk.blockSize
                    }
                }
            }
            // Offsets whose open throws or returns null are dropped.
            return offsets.mapNotNull {
                runCatching { open(disk, it) }.getOrNull()
            }
        }

        /** DOS/exFAT packed date and time (2-second resolution, years from 1980) plus
         *  [tenths] extra millis → epoch millis; 0 for invalid fields. */
        internal fun dosTime(date: Int, time: Int, tenths: Int = 0, zone: ZoneId? = null): Long {
            // Date bits hold year-since-1980, month and day; time bits hold hour, minute and
            // seconds divided by two.
            val year = 1980 + (date shr 9)
            val month = (date shr 5) and 0xF
            val day = date and 0x1F
            val hour = time shr 11
            val min = (time shr 5) and 0x3F
            val sec = (time and 0x1F) * 2
            return runCatching {
                // A 5-bit seconds field doubled can reach 62, so it is capped at 59. Fields that
                // LocalDateTime rejects, such as month 0, make the result 0.
                LocalDateTime.of(year, month, day, hour, min, sec.coerceAtMost(59))
                    .atZone(zone ?: ZoneId.systemDefault()).toInstant().toEpochMilli() + tenths
            }.getOrDefault(0L)
        }
    }
}
