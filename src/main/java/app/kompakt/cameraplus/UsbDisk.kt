package app.kompakt.cameraplus

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A USB mass-storage drive, spoken to directly over Bulk-Only Transport:
 *
 *  - find such a drive,
 *  - start it up,
 *  - read blocks off it.
 *
 * "Block" - the unit of disk space, 512 to 4096 bytes depending on the card. "LUN" - one
 * logical drive; a device may pack several into one, which is why we try each one.
 * "Status 0" in the reply - the command finished OK.
 */

class UsbDisk private constructor(
    private val conn: UsbDeviceConnection,
    private val intf: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint,
    private val lun: Int
) : Closeable {

    private var tag = 1
    var blockSize = 512; private set

    // ── CBW / CSW: sort of a transport protocol ────────────────────────────────

    private fun command(c: ByteArray, data: ByteArray?, dataLen: Int, off: Int, reading: Boolean): Boolean {
        val tag = this.tag++
        val cbw = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x43425355).putInt(tag).putInt(dataLen)
            .put(if (dataLen > 0) 0x80.toByte() else 0.toByte()).put(lun.toByte()).put(c.size.toByte())
            .put(c.copyOf(16)).array()
        if (conn.bulkTransfer(output, cbw, 31, 5000) != 31) { reset(); return false }
        var moved = 0
        if (data != null && dataLen > 0) {
            // A drive may send less than asked for in one transfer, so keep reading
            // until all the data has arrived.
            while (moved < dataLen) {
                val got = conn.bulkTransfer(input, data, off + moved, minOf(dataLen - moved, 65536), 5000)
                if (got < 0) { clear(input); break }
                moved += got
                // A short packet is how the sender says "that's everything"; another one after
                // it only if the data was an exact multiple of the packet size.
                if (got == 0 || got % input.maxPacketSize != 0) break
            }
        }
        val csw = ByteArray(13)
        var got = conn.bulkTransfer(input, csw, 13, 5000)
        if (got != 13) { clear(input); got = conn.bulkTransfer(input, csw, 13, 5000) }
        if (got != 13) { reset(); return false }
        val b = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getInt(0) != 0x53425355 || b.getInt(4) != tag) { reset(); return false }
        return csw[12].toInt() == 0 && (!reading || moved == dataLen)
    }

    private fun clear(ep: UsbEndpoint) { conn.controlTransfer(0x02, 1, 0, ep.address, null, 0, 5000) }

    private fun reset() {
        conn.controlTransfer(0x21, 0xFF, 0, intf.id, null, 0, 5000)
        clear(input); clear(output)
    }

    private fun start(): Boolean {
        reset()
        command(byteArrayOf(0x12, 0, 0, 0, 36, 0), ByteArray(36), 36, 0, reading = false) // who is it?
        repeat(15) {
            // The drive may need a while to become ready.
            if (!command(ByteArray(6), null, 0, 0, reading = false)) { command(byteArrayOf(0x03, 0, 0, 0, 18, 0), ByteArray(18), 18, 0, reading = false); Thread.sleep(200); return@repeat }
            val cap = ByteArray(8)
            if (!command(byteArrayOf(0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0), cap, 8, 0, reading = false)) return false
            val b = ByteBuffer.wrap(cap).order(ByteOrder.BIG_ENDIAN)
            var last = b.getInt(0).toLong().and(0xFFFFFFFFL); blockSize = b.getInt(4)
            if (last == 0xFFFFFFFFL) {
                val c64 = ByteArray(32)
                val cdb = ByteArray(16)
                cdb[0] = 0x9E.toByte(); cdb[1] = 0x10; cdb[13] = 32
                if (!command(cdb, c64, 32, 0, reading = false)) return false
                val b64 = ByteBuffer.wrap(c64).order(ByteOrder.BIG_ENDIAN)
                last = b64.getLong(0); blockSize = b64.getInt(8)
            }
            return !(512 > blockSize || blockSize >= 4097 || (last + 1) <= 0)
        }
        return false
    }

    fun read(first: Long, buf: ByteArray, length: Int, offset: Int) {
        var done = 0
        while (done < length) {
            // At most 1024 blocks per command.
            val count = minOf(length - done, 1024)
            val sector = first + done
            val cdb: ByteArray
            if (sector + count > 0xFFFFFFFFL) {
                cdb = ByteArray(16); cdb[0] = 0x88.toByte()
                for (i in 0..7) cdb[2 + i] = (sector ushr (56 - 8 * i)).toByte()
                for (i in 0..3) cdb[10 + i] = (count ushr (24 - 8 * i)).toByte()
            } else {
                cdb = ByteArray(10); cdb[0] = 0x28
                for (i in 0..3) cdb[2 + i] = (sector ushr (24 - 8 * i)).toByte()
                cdb[7] = (count ushr 8).toByte(); cdb[8] = count.toByte()
            }
            var ok = false
            for (attempt in 0..2) {
                if (command(cdb, buf, count * blockSize, offset + done * blockSize, reading = true)) {
                    ok = true; break
                }
                command(byteArrayOf(0x03, 0, 0, 0, 18, 0), ByteArray(18), 18, 0, reading = false)
            }
            if (!ok) throw IOException("Couldn't read the card at block $sector.")
            done += count
        }
    }

    override fun close() {
        runCatching { conn.releaseInterface(intf) }
        runCatching { conn.close() }
    }

    companion object {
        // ── What is a USB-connected drive? ────────────────────────────────────────────────

        /** Mass storage, SCSI transparent command set, Bulk-Only Transport. */
        private fun isBotsDisk(intf: UsbInterface) =
            intf.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE &&
            intf.interfaceSubclass == 0x06 && intf.interfaceProtocol == 0x50

        fun open(manager: UsbManager, device: UsbDevice): UsbDisk? {
            val intf = (0 until device.interfaceCount).map(device::getInterface)
                .firstOrNull(::isBotsDisk) ?: return null
            val eps = (0 until intf.endpointCount).map(intf::getEndpoint).filter {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return null
            val output = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return null
            val conn = manager.openDevice(device) ?: return null
            if (!conn.claimInterface(intf, true)) { conn.close(); return null }
            val one = ByteArray(1)
            val maxLun = if (conn.controlTransfer(0xA1, 0xFE, 0, intf.id, one, 1, 1000) == 1) one[0].toInt() and 0x0F else 0
            // Try each logical unit until one starts.
            for (n in 0..maxLun) {
                val disk = UsbDisk(conn, intf, input, output, n)
                if (runCatching { disk.start() }.getOrDefault(false)) return disk
            }
            conn.releaseInterface(intf); conn.close(); return null
        }
    }
}
