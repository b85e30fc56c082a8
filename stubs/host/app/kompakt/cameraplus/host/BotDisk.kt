/*
 * Stand-in for the far end of a USB card reader: the reader's firmware and the card in it, served
 * from a disk image file (see the class comment).
 */
package app.kompakt.cameraplus.host

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Device side of a USB mass-storage card reader: Bulk-Only Transport (CBW/CSW, the 13 host/device
 * cases, STALL + reset recovery) carrying SCSI INQUIRY, TEST UNIT READY, REQUEST SENSE,
 * READ CAPACITY(10/16), READ(10/16), MODE SENSE(6), PREVENT ALLOW MEDIUM REMOVAL; one LUN,
 * write-protected, blocks served from [image]. Like Linux's f_mass_storage gadget, a CBW that is
 * invalid or not meaningful (bad signature/size, LUN > 0, CB length 0 or > 16) stalls both bulk
 * endpoints until Bulk-Only Mass Storage Reset (class request 0xFF).
 */
class BotDisk(
    image: File,
    val blockSize: Int = 512,
    private val inEp: Int = 0x81,
    private val outEp: Int = 0x02,
    private val maxPacket: Int = 512,
    private val interfaceId: Int = 0,
    /** Pending UNIT ATTENTION (06/29/00 power on) at start, as real readers report once. */
    private var unitAttention: Boolean = true,
) : UsbFunction {
    private val raf = RandomAccessFile(image, "r")
    val blocks: Long = raf.length() / blockSize
    /** Every CDB received (hex), for assertions. */
    val commands = mutableListOf<String>()

    private enum class Phase { CBW, DATA_IN, STATUS }
    private var phase = Phase.CBW
    private var data = ByteArray(0); private var pos = 0; private var hostWants = 0
    private var lastShort = false
    private var csw = ByteArray(0)
    private var inHalt = false; private var outHalt = false; private var wedged = false
    private var sense = Triple(0, 0, 0)

    override fun claim(interfaceId: Int) = interfaceId == this.interfaceId

    override fun control(requestType: Int, request: Int, value: Int, index: Int, buf: ByteArray?, off: Int, len: Int): Int = when {
        requestType == 0xA1 && request == 0xFE && index == interfaceId && len >= 1 -> { buf!![off] = 0; 1 } // GET MAX LUN: 0
        requestType == 0x21 && request == 0xFF && index == interfaceId -> { wedged = false; phase = Phase.CBW; 0 } // BOT reset
        requestType == 0x02 && request == 0x01 && value == 0 -> {                                          // CLEAR_FEATURE(HALT)
            if (!wedged) { if (index == inEp) inHalt = false; if (index == outEp) outHalt = false }; 0 }
        else -> -1
    }

    override fun bulk(endpointAddress: Int, buf: ByteArray, off: Int, len: Int): Int = when (endpointAddress) {
        outEp -> if (outHalt) -1 else { if (phase == Phase.CBW) cbw(buf, off, len) else stall(); len }
        inEp -> if (inHalt) -1 else bulkIn(buf, off, len)
        else -> -1
    }

    private fun stall() { inHalt = true; outHalt = true; wedged = true; phase = Phase.CBW }

    private fun bulkIn(buf: ByteArray, off: Int, len: Int): Int = when (phase) {
        Phase.CBW -> -1                                     // nothing queued: the host would time out
        Phase.DATA_IN -> if (pos < data.size) {
            val n = minOf(len, data.size - pos)
            System.arraycopy(data, pos, buf, off, n); pos += n
            lastShort = n % maxPacket != 0
            if (pos == data.size && (lastShort || data.size == hostWants)) phase = Phase.STATUS
            n
        } else { inHalt = true; phase = Phase.STATUS; -1 } // Hi > Di and no short packet: STALL bulk-in
        Phase.STATUS -> if (len < 13) -1 else { System.arraycopy(csw, 0, buf, off, 13); phase = Phase.CBW; 13 }
    }

    private fun cbw(buf: ByteArray, off: Int, len: Int) {
        val b = ByteBuffer.wrap(buf, off, len).slice().order(ByteOrder.LITTLE_ENDIAN)
        if (len != 31 || b.getInt(0) != 0x43425355) return stall()
        val tag = b.getInt(4); val hostLen = b.getInt(8); val toHost = buf[off + 12].toInt() and 0x80 != 0
        val lun = buf[off + 13].toInt() and 0x0F; val cbLen = buf[off + 14].toInt() and 0x1F
        if (lun != 0 || cbLen !in 1..16) return stall()
        val cdb = buf.copyOfRange(off + 15, off + 15 + cbLen)
        commands += cdb.joinToString("") { "%02x".format(it) }
        var (status, dev) = scsi(cdb)
        var residue = hostLen
        when {
            hostLen == 0 -> if (dev.isNotEmpty()) status = 2                              // cases 1-3
            toHost -> {                                                                 // cases 4-8
                if (dev.size > hostLen) { dev = dev.copyOf(hostLen); status = 2 }
                data = dev; pos = 0; hostWants = hostLen; residue = hostLen - dev.size; lastShort = false
                phase = Phase.DATA_IN
            }
            else -> { outHalt = true; if (dev.isNotEmpty()) status = 2 }                // cases 9-13: no OUT data taken
        }
        csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x53425355).putInt(tag).putInt(residue).put(status.toByte()).array()
        if (phase == Phase.CBW) phase = Phase.STATUS
    }

    /** Returns (CSW status, data the device would send). */
    private fun scsi(c: ByteArray): Pair<Int, ByteArray> {
        fun u16(i: Int) = (c[i].toInt() and 0xFF shl 8) or (c[i + 1].toInt() and 0xFF)
        fun u32(i: Int) = (u16(i).toLong() shl 16) or u16(i + 2).toLong()
        fun fail(key: Int, asc: Int, ascq: Int = 0): Pair<Int, ByteArray> { sense = Triple(key, asc, ascq); return 1 to ByteArray(0) }
        fun ok(d: ByteArray = ByteArray(0)): Pair<Int, ByteArray> { sense = Triple(0, 0, 0); return 0 to d }
        val op = c[0].toInt() and 0xFF
        if (op == 0x03) { // REQUEST SENSE reports (and clears) a pending unit attention too
            val (k, a, q) = if (unitAttention) Triple(6, 0x29, 0) else sense
            unitAttention = false; sense = Triple(0, 0, 0)
            val s = ByteArray(18).apply { this[0] = 0x70; this[2] = k.toByte(); this[7] = 10; this[12] = a.toByte(); this[13] = q.toByte() }
            return 0 to s.copyOf(minOf(18, if (c.size > 4) c[4].toInt() and 0xFF else 0))
        }
        if (op == 0x12) { // INQUIRY (standard data only)
            if (c.size < 6) return fail(5, 0x24)
            if (c[1].toInt() and 1 != 0) return fail(5, 0x24)
            val d = ByteArray(36).apply {
                this[1] = 0x80.toByte(); this[2] = 0x06; this[3] = 0x02; this[4] = 31
                "KOMPAKT ".toByteArray().copyInto(this, 8); "SD/MMC Reader   ".toByteArray().copyInto(this, 16); "1.00".toByteArray().copyInto(this, 32)
            }
            return ok(d.copyOf(minOf(36, u16(3))))
        }
        if (unitAttention) { unitAttention = false; return fail(6, 0x29) }
        return when (op) {
            0x00 -> if (c.size == 6) ok() else fail(5, 0x20)                                     // TEST UNIT READY
            0x1E -> ok()                                                                        // PREVENT ALLOW MEDIUM REMOVAL
            0x1A -> ok(byteArrayOf(3, 0, 0x80.toByte(), 0).copyOf(minOf(4, c[4].toInt() and 0xFF))) // MODE SENSE(6): WP
            0x25 -> if (c.size != 10) fail(5, 0x20) else ok(ByteBuffer.allocate(8)                // READ CAPACITY(10)
                .putInt(minOf(blocks - 1, 0xFFFFFFFFL).toInt()).putInt(blockSize).array())
            0x9E -> if (c.size != 16 || c[1].toInt() and 0x1F != 0x10) fail(5, 0x20) else         // READ CAPACITY(16)
                ok(ByteBuffer.allocate(32).putLong(blocks - 1).putInt(blockSize).array().copyOf(u32(10).toInt().coerceAtMost(32)))
            0x28 -> if (c.size != 10) fail(5, 0x20) else read(u32(2), u16(7).toLong(), ::fail, ::ok) // READ(10)
            0x88 -> if (c.size != 16) fail(5, 0x20) else                                          // READ(16)
                read((u32(2) shl 32) or u32(6), u32(10), ::fail, ::ok)
            0x2A, 0x8A -> fail(7, 0x27)                                                          // WRITE: write protected
            else -> fail(5, 0x20)                                                                // INVALID COMMAND OPERATION CODE
        }
    }

    private fun read(lba: Long, count: Long, fail: (Int, Int, Int) -> Pair<Int, ByteArray>, ok: (ByteArray) -> Pair<Int, ByteArray>): Pair<Int, ByteArray> {
        if (lba < 0 || count < 0 || lba + count > blocks) return fail(5, 0x21, 0)               // LBA OUT OF RANGE
        val d = ByteArray(Math.multiplyExact(count, blockSize.toLong()).toInt())
        synchronized(raf) { raf.seek(lba * blockSize); raf.readFully(d) }
        return ok(d)
    }
}
