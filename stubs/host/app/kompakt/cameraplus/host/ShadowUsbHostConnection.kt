/*
 * Stand-in for the kernel's usbfs under android.hardware.usb.UsbDeviceConnection (Robolectric shadow),
 * and for the native device-id lookup of UsbDevice.
 */
package app.kompakt.cameraplus.host

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.FileDescriptor
import java.util.concurrent.atomic.AtomicInteger

/**
 * Replaces Robolectric's ShadowUsbDeviceConnection (whose bulkTransfer only copies into a pipe and
 * can't answer IN transfers). It shadows only the native_* methods, so the real Java code of
 * UsbDeviceConnection runs (checkBounds, targetSdk clamp, isOpen/close, CloseGuard) and every
 * transfer ends up in the [UsbFunction] attached for the device in [UsbHost].
 */
@Implements(UsbDeviceConnection::class)
class ShadowUsbHostConnection {
    @RealObject private lateinit var real: UsbDeviceConnection
    private var function: UsbFunction? = null
    private var fd = -1

    private fun fn(): UsbFunction? = if (isOpen()) function else null
    private fun isOpen() = ReflectionHelpers.getField<Long>(real, "mNativeContext") != 0L

    @Implementation
    protected fun native_open(deviceName: String, pfd: FileDescriptor?): Boolean {
        function = UsbHost.functionOf(deviceName) ?: return false
        fd = nextFd.incrementAndGet()
        ReflectionHelpers.setField(real, "mNativeContext", fd.toLong())
        return true
    }

    @Implementation protected fun native_close() {
        ReflectionHelpers.setField(real, "mNativeContext", 0L); function = null
    }
    @Implementation protected fun native_get_fd(): Int = if (isOpen()) fd else -1
    @Implementation protected fun native_get_desc(): ByteArray? = null
    @Implementation protected fun native_claim_interface(id: Int, force: Boolean) = fn()?.claim(id) ?: false
    @Implementation protected fun native_release_interface(id: Int) = fn() != null
    @Implementation protected fun native_set_interface(id: Int, alt: Int) = fn() != null
    @Implementation protected fun native_set_configuration(id: Int) = fn() != null
    @Implementation protected fun native_reset_device() = fn() != null
    @Implementation protected fun native_get_serial(): String? =
        ReflectionHelpers.getField<UsbDevice>(real, "mDevice").serialNumber

    @Implementation
    protected fun native_control_request(requestType: Int, request: Int, value: Int, index: Int,
                                         buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int =
        fn()?.control(requestType, request, value, index, buffer, offset, length) ?: -1

    @Implementation
    protected fun native_bulk_request(endpoint: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int =
        fn()?.bulk(endpoint, buffer ?: ByteArray(0), offset, length) ?: -1

    companion object { private val nextFd = AtomicInteger(100) }
}

/** UsbDevice.getDeviceId()/getDeviceName(int) are native; default stubs make every id 0. */
@Implements(UsbDevice::class)
class ShadowUsbDeviceIds {
    companion object {
        private val BUS_DEV = Regex("""/dev/bus/usb/(\d+)/(\d+)""")
        @JvmStatic @Implementation
        fun native_get_device_id(name: String): Int =
            BUS_DEV.matchEntire(name)?.destructured?.let { (bus, dev) -> bus.toInt() * 1000 + dev.toInt() } ?: -1
        @JvmStatic @Implementation
        fun native_get_device_name(id: Int): String = "/dev/bus/usb/%03d/%03d".format(id / 1000, id % 1000)
    }
}
