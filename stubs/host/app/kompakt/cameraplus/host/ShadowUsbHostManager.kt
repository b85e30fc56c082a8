/*
 * Stand-in for the system USB service behind android.hardware.usb.UsbManager (Robolectric shadow):
 * the permission dialog and openDevice.
 */
package app.kompakt.cameraplus.host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File

/**
 * Robolectric's ShadowUsbManager (device list, permissions) plus the two things it lacks:
 *  - requestPermission: the real one calls a null binder and nothing ever answers; here it grants
 *    (or denies, see [grantOnRequest]) and sends the PendingIntent like the system dialog would.
 *  - openDevice: the default returns a connection that was never open()ed (getContext() == null, so
 *    MtpDevice.open fails, and bulkTransfer's real code would NPE). Here it does what the real
 *    UsbManager.openDevice does: permission check, new UsbDeviceConnection(device),
 *    connection.open(name, pfd, context) -> native_open (ShadowUsbHostConnection).
 */
@Implements(UsbManager::class)
class ShadowUsbHostManager : ShadowUsbManager() {

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        val ctx = RuntimeEnvironment.getApplication()
        if (!hasPermission(device))
            throw SecurityException("User has not given ${ctx.packageName} permission to access device ${device.deviceName}")
        if (!getDeviceList().containsKey(device.deviceName)) return null
        val conn = UsbDeviceConnection(device)
        // The system hands out a pfd for /dev/bus/usb/BBB/DDD; a temp file stands in. It is not closed
        // (the real code closes it) because PFD.close() needs --add-opens java.base/java.io on JDK 17.
        val node = File.createTempFile("usbdev", null).apply { deleteOnExit() }
        val pfd = ParcelFileDescriptor.open(node, ParcelFileDescriptor.MODE_READ_WRITE)
        return if (reflector(ConnectionReflector::class.java, conn).open(device.deviceName, pfd, ctx)) conn else null
    }

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val ctx = RuntimeEnvironment.getApplication()
        if (grantOnRequest) grantPermission(device, ctx.packageName)
        pi.send(ctx, 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grantOnRequest))
    }

    @ForType(UsbDeviceConnection::class)
    interface ConnectionReflector {
        @Direct fun open(name: String, pfd: ParcelFileDescriptor, context: Context): Boolean
    }

    companion object {
        /** What the "allow access" dialog answers. */
        @JvmStatic var grantOnRequest = true
    }
}
