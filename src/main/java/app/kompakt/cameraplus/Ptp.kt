package app.kompakt.cameraplus

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import app.kompakt.cameraplus.KameraPlusApp.Companion.ctx
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The USB camera (PTP) calls, the boot count and the formatting helpers that go with them, kept
 * in the companion; an instance is Tilt's companion, which gives Tilt.next.
 */
class Ptp {
    /** The tilt for a sensor angle in degrees, within 30° of a quarter turn; otherwise [current]. */
    internal fun next(current: Tilt, sensor: Int): Tilt {
        // A negative angle keeps the current tilt.
        if (sensor < 0) return current
        // Angles above a full turn wrap: 370 becomes 10.
        val angle = sensor % 360

        fun near(target: Int): Boolean {
            // Circular distance in both directions: angle 350 against target 0 gives 350 and 10, so
            // the minimum of 10 counts as near.
            val delta = (angle - target + 360) % 360
            return minOf(delta, (target - angle + 360) % 360) <= 30
        }

        return when {
            // Both 0 and 180 count as upright. 250 is 20 from 270 and gives RightUp; 45 matches
            // nothing and keeps [current].
            near(180) || near(0) -> Tilt.Upright
            near(270) -> Tilt.RightUp
            near(90) -> Tilt.LeftUp
            else -> current
        }
    }

    companion object {
        /** The device's boot count, or -1 when it can't be read. */
        internal fun boot(): Int = runCatching {
            // Any exception from the settings lookup also falls back to -1, as does a missing key.
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)

        /** A direct, native-order buffer holding [fs], positioned at its start. */
        internal fun floats(vararg fs: Float): FloatBuffer =
            ByteBuffer.allocateDirect(fs.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                // `put` leaves the position after the last float, so it is rewound for readers that start
                // at the current position; each float takes 4 bytes, so two floats allocate 8.
                put(fs)
                position(0)
            }

        /** What to add to the nanosecond timestamp [t] to put it on the elapsed-realtime clock:
         *  0 when it is already closer to that clock than to System.nanoTime. */
        internal fun toBoot(t: Long): Long {
            // Both clocks are read once and the timestamp goes to whichever is nearer. With nano=1000,
            // boot=5000 and t=990, the boot distance is 4010 and the nano distance is 10, so 4000 is
            // returned and t+4000 lands near the boot clock.
            val nano = System.nanoTime()
            val boot = SystemClock.elapsedRealtimeNanos()
            return if (abs(boot - t) <= abs(nano - t)) 0L else boot - nano
        }

        /** Bytes as B, KB or MB. */
        internal fun bytes(n: Long): String = when {
            // Decimal units, not 1024-based. 1_500_000 gives "1.5 MB"; Locale.US keeps the '.' separator.
            n >= 1_000_000 -> "%.1f MB".format(Locale.US, n / 1_000_000.0)
            // 1_499 gives 1.499, rounded to "1 KB".
            n >= 1_000 -> "${(n / 1_000.0).roundToInt()} KB"
            else -> plural(R.plurals.details_bytes, n.toInt())
        }

        /** Make and model as one name, or null if neither is written. */
        internal fun camera(exif: ExifInterface): String? {
            // Only the make's first word is compared, so a make of "Canon Inc." still matches a model such
            // as "Canon EOS R5", which is then used alone.
            val make = exif.getAttribute(ExifInterface.TAG_MAKE)?.trim().orEmpty()
            val makeFirst = make.split(' ').firstOrNull().orEmpty()
            val model = exif.getAttribute(ExifInterface.TAG_MODEL)?.trim().orEmpty()

            // With make "FUJIFILM" and model "X-T4", the last branch yields "FUJIFILM X-T4"; trim drops
            // the space when make is empty.
            val body = when {
                model.isEmpty() -> make
                // The model already carries the brand? Use it alone.
                makeFirst.isNotEmpty() && model.startsWith(makeFirst, ignoreCase = true) -> model
                else -> "$make $model".trim()
            }
            // Both tags empty or absent gives null.
            return body.ifEmpty { null }
        }

        /**
         * Focal length, with the 35 mm equivalent when written. `!(focal > 0.0)` also rejects NaN; 50.0
         * with an equivalent of 75 fills the equivalent string with "50" and 75.
         */
        internal fun lens(exif: ExifInterface): String? {
            val focal = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0)
            if (!(focal > 0.0)) return null
            val equivalent = exif.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0)
            return if (equivalent > 0) {
                of(R.string.details_lens_equivalent, trim(focal), equivalent)
            } else {
                "${trim(focal)} mm"
            }
        }

        /**
         * Whole values drop the decimal: 50.0 gives "50" and 5.6 gives "5.6", with '.' in every locale.
         */
        internal fun trim(f: Float): String =
            if (f == f.toInt().toFloat()) f.toInt()
                .toString() else "%.1f".format(java.util.Locale.US, f)

        internal fun trim(d: Double): String =
            if (d == d.toLong().toDouble()) d.toLong()
                .toString() else "%.1f".format(java.util.Locale.US, d)

        /**
         * Always over 1000: 0.5 gives "500/1000" and 0.0125 gives "13/1000".
         */
        internal fun rational(f: Float): String = "${(f * 1000).roundToInt()}/1000"

        /** "H:MM:SS", or "M:SS" under an hour. */
        internal fun duration(ms: Long): String {
            // Adding 500 before dividing rounds half up: 3_599_500 ms becomes 3600 s and "1:00:00", while
            // 59_499 ms becomes 59 s and "0:59".
            val s = (ms + 500) / 1000           // rounded to the nearest second
            val hours = s / 3600
            val minutes = (s % 3600) / 60
            val seconds = s % 60

            return when {
                hours > 0 -> "%d:%02d:%02d".format(hours, minutes, seconds)
                else -> "%d:%02d".format(minutes, seconds)
            }
        }

        /** Medium date, short time, in the device's locale. */
        internal fun dateTime(ms: Long): String =
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

        /** When the photo was taken, in ms: the original date, else the digitized one, with its
         *  sub-seconds. [zone] applies when no offset is written. */
        internal fun takenOf(exif: ExifInterface, zone: TimeZone = TimeZone.getDefault()): Long? {
            // The original-date tags are tried first; the digitized ones are used only when the first set
            // gives no parseable date.
            for ((dateTag, subSecTag, offsetTag) in listOf(
                Triple(
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
                    ExifInterface.TAG_OFFSET_TIME_ORIGINAL
                ),
                Triple(
                    ExifInterface.TAG_DATETIME_DIGITIZED,
                    ExifInterface.TAG_SUBSEC_TIME_DIGITIZED,
                    ExifInterface.TAG_OFFSET_TIME_DIGITIZED
                )
            )) {
                // 19 characters is the length of "yyyy:MM:dd HH:mm:ss"; anything after it, such as a zone
                // suffix, is cut off below.
                val raw = exif.getAttribute(dateTag)?.trim()?.takeIf { it.length >= 19 } ?: continue
                // Whatever separates the date parts, the parser wants ':'.
                val chars = raw.substring(0, 19).toCharArray()
                // Positions 4 and 7 follow the year and the month, so '-' or '/' there becomes ':'.
                chars[4] = ':'
                chars[7] = ':'
                val text = String(chars)
                // A zero year marks a date the camera left unset.
                if (text.startsWith("0000")) continue   // an unset date
                // Only a "+HH:MM" or "-HH:MM" offset is accepted; "+02:00" becomes the zone "GMT+02:00".
                val offset = exif.getAttribute(offsetTag)?.trim()
                    ?.takeIf { Regex("""[+-]\d{2}:\d{2}""").matches(it) }
                val format = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).apply {
                    // Non-lenient parsing makes out-of-range fields, such as month 13, fail instead of
                    // rolling over, so the loop moves to the next tag set.
                    isLenient = false
                    timeZone = if (offset != null) TimeZone.getTimeZone("GMT$offset") else zone
                }
                // A parse exception or a null result both skip to the next tag set.
                val date = runCatching { format.parse(text) }.getOrNull() ?: continue
                // Sub-seconds: the leading digits, read as milliseconds.
                val millis = exif.getAttribute(subSecTag)?.trim()
                    ?.takeWhile { it.isDigit() }
                    ?.take(3)
                    ?.padEnd(3, '0')
                    ?.toIntOrNull() ?: 0
                // Sub-seconds are read as a fraction: "5" pads to "500" (500 ms) and "123456" cuts to
                // "123"; no digits gives 0.
                return date.time + millis
            }
            // Reached only when neither tag set gives a usable date.
            return null
        }

        /** Exposure as "1/250 s · f/5.6 · ISO 400", or null if the photo carries none of it. */
        internal fun exposure(exif: ExifInterface): String? {
            // The parts keep a fixed order of shutter, aperture, ISO, and each is added only when its
            // value is positive.
            val parts = mutableListOf<String>()

            exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0)
                .takeIf { it > 0.0 }
                ?.let { parts += shutter(it) }

            exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0.0)
                .takeIf { it > 0.0 }
                ?.let { parts += "f/${trim(it)}" }

            exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0)
                .takeIf { it > 0 }
                ?.let { parts += "ISO $it" }

            // No parts gives null rather than an empty string.
            return parts.joinToString(" · ").ifEmpty { null }
        }

        /** Shutter time: a fraction below 0.3 s, one decimal below a second, whole seconds above. */
        internal fun shutter(seconds: Double): String = when {
            // 0.004 s gives "1/250 s", 0.5 gives "0.5 s", and 2.4 gives "2 s"; 0.3 itself falls into the
            // one-decimal branch.
            seconds <= 0.0 -> "?"
            seconds < 0.3 -> "1/${(1.0 / seconds).roundToInt()} s"
            seconds < 1.0 -> "${"%.1f".format(java.util.Locale.US, seconds)} s"
            else -> "${seconds.roundToInt()} s"
        }

        /** Mode, compensation, metering and white balance, as label and value pairs. */
        internal fun settings(exif: ExifInterface): ArrayList<Pair<String, String>> = ArrayList<Pair<String, String>>().apply {
            // Values are the EXIF ExposureProgram codes.
            val modeRes = when (exif.getAttributeInt(ExifInterface.TAG_EXPOSURE_PROGRAM, 0)) {
                1 -> R.string.details_mode_manual
                2 -> R.string.details_mode_program
                3 -> R.string.details_mode_aperture
                4 -> R.string.details_mode_shutter
                7 -> R.string.details_mode_portrait
                8 -> R.string.details_mode_landscape
                5 -> R.string.details_mode_creative
                6 -> R.string.details_mode_action

                // 0 = undefined; say nothing rather than guess.
                else -> null
            }
            if (modeRes != null) {
                add(of(R.string.details_mode) to of(modeRes))
            }

            // Compensation below 0.05 EV either way is treated as none. -0.7 gives "−0.7 EV" with a
            // typographic minus, and 1.0 gives "+1 EV" once ".0" is dropped.
            exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, 0.0)
                .takeIf { abs(it) >= 0.05 }
                ?.let {
                    val sign = if (it > 0) "+" else "−"
                    val magnitude = "%.1f".format(java.util.Locale.US, abs(it)).removeSuffix(".0")
                    add(of(R.string.details_compensation) to "$sign$magnitude EV")
                }

            // Values are the EXIF MeteringMode codes; 0 and any unlisted code add nothing.
            val meteringRes = when (exif.getAttributeInt(ExifInterface.TAG_METERING_MODE, 0)) {
                1 -> R.string.details_metering_average
                2 -> R.string.details_metering_centre
                3 -> R.string.details_metering_spot
                4 -> R.string.details_metering_multi_spot
                5 -> R.string.details_metering_multi_zone
                6 -> R.string.details_metering_partial
                else -> null
            }
            if (meteringRes != null) {
                add(of(R.string.details_metering) to of(meteringRes))
            }

            // The light source is not shown on its own; it only names the white balance below.
            val lightRes = when (exif.getAttributeInt(ExifInterface.TAG_LIGHT_SOURCE, 0)) {
                1 -> R.string.details_light_daylight
                2 -> R.string.details_light_fluorescent
                3 -> R.string.details_light_tungsten
                4 -> R.string.details_light_flash
                9 -> R.string.details_light_fine_weather
                10 -> R.string.details_light_cloudy
                11 -> R.string.details_light_shade
                else -> null
            }

            // 0 is auto; otherwise name the light source when one is written.
            if (exif.hasAttribute(ExifInterface.TAG_WHITE_BALANCE)) {
                // Any non-zero white balance uses the light source name when one is known, else the
                // by-hand label.
                val wb = when (exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0)) {
                    0 -> R.string.details_white_balance_auto
                    else -> lightRes ?: R.string.details_white_balance_by_hand
                }
                add(of(R.string.details_white_balance) to of(wb))
            }
        }

        /**
         * Four decimals with a hemisphere letter instead of a sign: (-33.85, 151.2) gives "33.8500° S,
         * 151.2000° E".
         */
        internal fun place(latitude: Double, longitude: Double): String = String.format(
            java.util.Locale.US, "%.4f° %s, %.4f° %s",
            abs(latitude), if (latitude >= 0) "N" else "S",
            abs(longitude), if (longitude >= 0) "E" else "W"
        )

        /** Place from an ISO 6709 location string, the way video files carry it. */
        internal fun iso6709(raw: String): String? {
            // The first two adjacent signed numbers are taken as latitude and longitude:
            // "+12.5000-045.2500/" gives 12.5 and -45.25.
            val match = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""").find(raw) ?: return null
            val lat = match.groupValues[1].toDoubleOrNull() ?: return null
            val lon = match.groupValues[2].toDoubleOrNull() ?: return null
            return place(lat, lon)
        }

        /** The USB service, if there is one. */
        internal fun getUsb(): UsbManager? = ctx.getSystemService(UsbManager::class.java)

        /** Attached USB devices with a still-image interface. */
        internal fun cameras(): List<UsbDevice> {
            // No USB service means no cameras rather than an error.
            val usb = getUsb() ?: return emptyList()
            return usb.deviceList.values.filter { d ->
                (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }
            }
        }

        /** The first camera we may not open yet. */
        internal fun waiting(): UsbDevice? = cameras().firstOrNull { getUsb()?.hasPermission(it) != true }

        /** Asks for USB permission on [d]; [then] gets whether it was granted. */
        internal fun ask(d: UsbDevice, then: (granted: Boolean) -> Unit) {
            // The context is captured once so that registering and unregistering use the same one.
            val ctx = ctx
            // The action is tied to the package name, and the broadcast is sent only to this package.
            val action = "${ctx.packageName}.USB_PERMISSION"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // The receiver unregisters on its first broadcast, so each request answers once;
                    // runCatching ignores a receiver that is already gone.
                    runCatching { ctx.unregisterReceiver(this) }
                    // Granted counts if either the broadcast extra says so or the manager already reports
                    // permission for the device.
                    then(
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
                                (getUsb()?.hasPermission(d) == true)
                    )
                }
            }
            // The receiver must be registered before the request so the answer cannot arrive unheard.
            ContextCompat.registerReceiver(ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            val intent = Intent(action).setPackage(ctx.packageName)
            // Mutable, so the system can add the permission extra.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every ask.
            val pi = PendingIntent.getBroadcast(ctx, 0, intent, flags)

            // Without a USB service the callback gets false at once.
            getUsb()?.requestPermission(d, pi) ?: then(false)
        }

        /* The open MTP session and the id of the USB device it belongs to. */
        private var device: MtpDevice? = null
        /**
         * -1 means no session is open.
         */
        private var openId = -1

        @Synchronized
        internal fun open(d: UsbDevice): MtpDevice? {
            // Reuses the session only while it belongs to the same device id.
            if (openId == d.deviceId && device != null) return device
            // Only one session exists at a time, so any other device's session is closed first.
            close()
            val usb = getUsb() ?: return null
            val connection = usb.openDevice(d) ?: return null
            val mtp = MtpDevice(d)
            // If MTP fails to open, the USB connection is closed so it is not left held.
            if (!mtp.open(connection)) {
                connection.close()
                return null
            }
            device = mtp
            openId = d.deviceId
            return mtp
        }

        @Synchronized
        internal fun close() {
            // runCatching lets the state below reset even when closing throws.
            runCatching { device?.close() }
            device = null
            openId = -1
        }

        /** With no [args], [count] itself fills the format. */
        internal fun plural(
            id: Int,
            count: Int,
            vararg args: Any
        ): String = ctx.resources.getQuantityString(id, count, *(if (args.isEmpty()) arrayOf(count) else args))

        /**
         * Formats a string resource with [args] from the app context.
         */
        internal fun of(@StringRes id: Int, vararg args: Any): String = ctx.getString(id, *args)

        /** Readable name of a codec MIME type; unknown ones show their subtype. */
        internal fun codec(mime: String) = when (mime.lowercase()) {
            "video/avc" -> "H.264"
            "video/hevc" -> "HEVC (H.265)"
            "video/av01" -> "AV1"
            "video/x-vnd.on2.vp9" -> "VP9"
            "video/mp4v-es" -> "MPEG-4"
            "audio/mp4a-latm" -> "AAC"
            "audio/opus" -> "Opus"
            "audio/raw" -> "PCM"
            "audio/3gpp" -> "AMR"
            else -> mime.substringAfter('/', mime).uppercase()
        }

        /** True when [tag] is absent or blank. */
        internal fun missing(exif: ExifInterface, tag: String): Boolean =
            exif.getAttribute(tag)
                ?.isBlank() != false

        /**
         * True when the tag is absent or blank, or when it reads as 0.0.
         */
        internal fun zero(exif: ExifInterface, tag: String): Boolean =
            missing(exif, tag) || exif.getAttributeDouble(tag, 0.0) == 0.0

        /** Files on every camera we may open, at most 20000 and for at most 90 seconds. */
        @Synchronized
        internal fun find(known: HashSet<Pair<String, Long>>): ArrayList<Import.Found> {
            val found = arrayListOf<Import.Found>()
            // One deadline covers every camera and storage, and the folder walk stops at it too.
            val deadline = System.currentTimeMillis() + 90_000

            for (camera in cameras()) {
                // Cameras without permission are skipped; `waiting` and `ask` handle those.
                if (getUsb()?.hasPermission(camera) != true) continue  // only cameras we may open
                val mtp = open(camera) ?: continue
                // A camera that reports no storages is skipped.
                for (st in mtp.storageIds ?: continue) {
                    /* All handles of the storage in one call (parent 0; 0xFFFFFFFF would list only the
                     * root's, the DCIM folder without its photos); if that fails, walk its folders. */
                    val handles = runCatching { mtp.getObjectHandles(st, 0, 0) }.getOrNull()?.toList()
                        ?: walk(mtp, st, deadline)
                    // Objects are listed without descending, since folders are filtered out below.
                    for (h in handles) {
                        // break ends only this storage's loop; later storages see the same limits and stop
                        // at once.
                        if (found.size > 20_000 || System.currentTimeMillis() > deadline) break
                        val oi = runCatching { mtp.getObjectInfo(h) }.getOrNull() ?: continue
                        // Folders are skipped; only files become results.
                        if (oi.format == MtpConstants.FORMAT_ASSOCIATION) continue
                        val name = oi.name ?: continue
                        // Names that `Import.mimeOf` cannot type are skipped.
                        val mime = Import.mimeOf(name) ?: continue
                        val size = oi.compressedSizeLong
                        // Creation time, or modification time when creation is 0.
                        val time = oi.dateCreated.takeIf { it > 0 } ?: oi.dateModified
                        // The uri carries the USB device id as host and the MTP handle as path, which is
                        // what `handleOf` reads back.
                        val draft = Shot(Uri.parse("ptp://${camera.deviceId}/$h"), mime.startsWith("video/"), time, time, false, null)
                        // A file counts as owned when its exact name and size pair is already in
                        // [known].
                        val owned = (name to size) in known
                        found += Import.Found(draft, name, size, mime, owned)
                    }
                }
            }

            return found
        }

        /** Collects file handles folder by folder, from the storage root down to [MAX_DEPTH]. */
        private const val MAX_DEPTH = 6
        private const val MAX_HANDLES = 20_000
        private const val MAX_DIRS = 5_000

        private fun walk(mtp: MtpDevice, st: Int, deadline: Long): List<Int> {
            val handles = ArrayList<Int>()
            // Each folder is entered at most once, so repeated handles cannot cause loops.
            val visited = HashSet<Int>()
            fun visit(parent: Int, depth: Int) {
                // Limits are checked before listing a folder and again before each child.
                if (depth > MAX_DEPTH || enough(handles, visited, deadline) || !visited.add(parent)) return
                // A failed listing skips only that folder.
                val children = runCatching { mtp.getObjectHandles(st, 0, parent) }.getOrNull() ?: return
                for (h in children) {
                    if (enough(handles, visited, deadline)) return
                    val oi = runCatching { mtp.getObjectInfo(h) }.getOrNull() ?: continue
                    // Folders recurse one level deeper; everything else is collected.
                    if (oi.format == MtpConstants.FORMAT_ASSOCIATION) visit(h, depth + 1) else handles += h
                }
            }
            // The walk starts at the storage's root (0xFFFFFFFF) with depth 0.
            visit(-1, 0)

            return handles
        }

        private fun enough(handles: List<Int>, visited: Set<Int>, deadline: Long): Boolean {
            // Any one limit is enough: handle count, folder count, or the deadline.
            return handles.size > MAX_HANDLES || visited.size > MAX_DIRS || System.currentTimeMillis() > deadline
        }

        /** Copies the camera file behind [uri] into [sink]. */
        @Synchronized
        internal fun copy(uri: Uri, sink: ParcelFileDescriptor): Boolean {
            // A uri with no matching attached camera or no numeric handle gives false.
            val (device, handle) = handleOf(uri) ?: return false
            // True only when the session opens and importFile reports success.
            return open(device)?.importFile(handle, sink) == true
        }

        /** The camera and object handle of a "ptp://device/handle" uri. */
        internal fun handleOf(uri: Uri): Pair<UsbDevice, Int>? {
            // The host must be the numeric device id of a currently attached camera.
            val id = uri.host?.toIntOrNull() ?: return null
            val d = cameras().firstOrNull { it.deviceId == id } ?: return null
            // The last path segment must be the numeric object handle.
            return d to (uri.lastPathSegment?.toIntOrNull() ?: return null)
        }

        /** The camera's own thumbnail of the file behind [uri], if it has one. */
        @Synchronized
        internal fun thumbnail(uri: Uri): Bitmap? {
            // Unparseable uris and detached cameras give null.
            val (d, h) = handleOf(uri) ?: return null
            val bytes = open(d)?.getThumbnail(h) ?: return null
            // BitmapFactory returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
