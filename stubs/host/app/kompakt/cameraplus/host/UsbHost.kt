/*
 * Stand-in for the USB bus: which device is plugged in where, and the descriptors it reports.
 */
package app.kompakt.cameraplus.host

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.util.concurrent.ConcurrentHashMap

/**
 * What sits at the far end of the cable: the device side of every native call the real
 * android.hardware.usb.UsbDeviceConnection makes (see ShadowUsbHostConnection).
 * Return values follow usbfs: byte count on success, -1 on error/stall/timeout.
 */
interface UsbFunction {
    fun control(requestType: Int, request: Int, value: Int, index: Int, buf: ByteArray?, off: Int, len: Int): Int = -1
    fun bulk(endpointAddress: Int, buf: ByteArray, off: Int, len: Int): Int = -1
    fun claim(interfaceId: Int): Boolean = true
}

/** Registry (device name -> device side) plus builders for the hidden-API USB descriptor classes (SDK 35 signatures). */
object UsbHost {
    private val functions = ConcurrentHashMap<String, UsbFunction>()
    fun attach(device: UsbDevice, function: UsbFunction) { functions[device.deviceName] = function }
    fun functionOf(deviceName: String): UsbFunction? = functions[deviceName]
    fun reset() = functions.clear()

    fun bulkEndpoint(address: Int, maxPacket: Int = 512) =
        UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacket, 0)

    fun usbInterface(id: Int, cls: Int, sub: Int, proto: Int, vararg endpoints: UsbEndpoint, name: String? = null) =
        UsbInterface(id, 0, name, cls, sub, proto).apply { setEndpoints(arrayOf(*endpoints)) }

    /** name must look like /dev/bus/usb/BBB/DDD: UsbDevice.getDeviceId() is derived from it (bus*1000+dev). */
    fun usbDevice(
        name: String, vendorId: Int, productId: Int, vararg interfaces: UsbInterface,
        manufacturer: String = "Kompakt", product: String = "Test device", serial: String = "0001",
    ): UsbDevice {
        val config = UsbConfiguration(1, null, 0x80, 250).apply { setInterfaces(arrayOf(*interfaces)) }
        return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.00",
            arrayOf(config), serial, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = serial })
    }

    /** Card reader: interface class 8 (mass storage), subclass 6 (SCSI transparent), protocol 0x50 (BOT), bulk IN 0x81 + OUT 0x02. */
    fun cardReader(name: String = "/dev/bus/usb/001/002", maxPacket: Int = 512) = usbDevice(
        name, 0x05e3, 0x0751,
        usbInterface(0, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50,
            bulkEndpoint(0x81, maxPacket), bulkEndpoint(0x02, maxPacket)),
        product = "Card Reader")

    /** Camera: interface class 6 (still image), subclass 1, protocol 1 (PTP), bulk IN/OUT + interrupt IN. */
    fun ptpCamera(name: String = "/dev/bus/usb/001/003") = usbDevice(
        name, 0x04a9, 0x32d4,
        usbInterface(0, UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1,
            bulkEndpoint(0x81), bulkEndpoint(0x02),
            UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)),
        manufacturer = "Canon Inc.", product = "Camera")
}
