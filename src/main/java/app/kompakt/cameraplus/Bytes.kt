/*
 * Reads bytes relative to base from a UsbDisk that reads only whole blocks; big bulk-reads large
 * spans and small reads short ones through a per-instance LRU block cache.
 */
package app.kompakt.cameraplus

import java.util.LinkedHashMap

// Byte-addressed reads over a block device, starting at byte offset base. Bulk reads are
// issued in chunks of at most 512 KB.
class Bytes(val src: UsbDisk, val base: Long, val cache: Cache<Long, ByteArray>, val bs: Int) {
    constructor(src: UsbDisk, base: Long) : this(src, base, Cache<Long, ByteArray>(64, .75f, true), src.blockSize)
    fun big(pos: Long, buf: ByteArray, off: Int, n: Int) {
        val a = base + pos
        // Only when start and length both sit on block boundaries can blocks land straight in buf.
        if (a % bs == 0L && n % bs == 0) {  // aligned body: bulk-read straight to buf
            var o = 0
            while (o < n) { val k = minOf(n - o, 1 shl 19);
                src.read((a + o) / bs, buf, k / bs, off + o); o += k }
        } else {  // unaligned: bulk-read the covering blocks, then copy out the wanted span
            // With bs 512, a 1000 and n 100, lba is 1 and the last byte is in block 2, so m is
            // 1024 and the copy starts at 488.
            val lba = a / bs; val m = (((a + n - 1) / bs - lba + 1) * bs).toInt(); val t = ByteArray(m)
            var o = 0
            while (o < m) { val k = minOf(m - o, 1 shl 19);
                src.read(lba + o / bs, t, k / bs, o); o += k }
            System.arraycopy(t, (a - lba * bs).toInt(), buf, off, n)
        }
    }
    // reads block by block through the cache
    fun small(n: Int, pos: Long): ByteArray { val out = ByteArray(n); var o = 0; while (o < n) {
        val a = base + pos + o
        val lba = a / bs; val blk = cache.get(lba) ?: ByteArray(bs).also {
            src.read(lba, it, 1, 0); cache.put(lba, it) }
        // With bs 512, an a of 1000 takes 24 bytes from this block, then continues at the next
        // one.
        val k = minOf(bs - (a % bs).toInt(), n - o); System.arraycopy(blk, (a % bs).toInt(), out, o, k); o += k }
        return out
    }
}

// access-ordered, so the least recently used entry is dropped past 512 entries
class Cache<K, V>(capacity: Int, loadFactor: Float, accessOrder: Boolean) : LinkedHashMap<K, V>(capacity, loadFactor, accessOrder) {
    override fun removeEldestEntry(e: MutableMap.MutableEntry<K, V>) = size > 512
}
