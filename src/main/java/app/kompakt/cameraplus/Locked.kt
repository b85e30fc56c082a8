/*
 * Keeps a private vault of photos and videos in an app-owned directory. lock copies MediaStore
 * items into the vault, indexes them and deletes the originals, and unlock copies them back into
 * the gallery and removes the vault copy. The items list is shared state guarded by the object's
 * monitor, and every change is followed by save(), which rewrites the whole index. Originals the
 * app may not delete directly produce a system delete request, and their copies wait in waiting
 * until confirmed reports the outcome. Access is gated by a hashed PIN in pins, with a wait after
 * wrong entries that survives reboots, or by the device-credential and fingerprint prompts.
 */
package app.kompakt.cameraplus

import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64

import java.io.File
import java.io.IOException
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.writeText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// Locked items live in the app's own directory, outside MediaStore, and are
// indexed in locked.json.
object Locked {

    /**
     * file is a bare name inside dir, not a path. taken is reused as DATE_TAKEN on unlock, and
     * video chooses the image or video collection there.
     */
    class Item(val file: String, val video: Boolean, val taken: Long, val mime: String)

    /**
     * Resolved on first use. isLocked and delete match shots by path prefix or full path against
     * this directory.
     */
    val dir: File by lazy {
        File(KameraPlusApp.ctx.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Locked")
    }

    /**
     * Only save() writes this file, through a temporary file beside it.
     */
    private val indexFile by lazy { File(KameraPlusApp.ctx.filesDir, "locked.json") }
    val pins by lazy { Prefs.pins() }

    /**
     * Loaded once, when the object is first initialised. A missing file, bad JSON or a missing
     * required field makes the whole index empty, and the directory scan below then rebuilds
     * entries. A missing "mime" falls back to image/jpeg.
     */
    val items: MutableList<Item> = runCatching {
        val array = JSONArray(indexFile.readText())
        (0 until array.length()).map {
            val o = array.getJSONObject(it)
            Item(o.getString("file"), o.getBoolean("video"), o.getLong("taken"),
                o.optString("mime", "image/jpeg"))
        }.toMutableList()
    }.getOrDefault(mutableListOf())
        .also { list ->
            val known = list.map { it.file }.toSet()
            // A missing directory scans as empty. Recovered entries reach locked.json only on the
            // next save().
            for (f in dir.listFiles() ?: emptyArray()) if (f.isFile && f.name !in known) {
                // Files missing from the index get their type back from the
                // extension and their time from the file.
                val mime = Import.mimeOf(f.name) ?: continue
                list.add(Item(f.name, mime.startsWith("video"), f.lastModified(), mime))
            }
        }

    /**
     * Set to true after a successful fingerprint; observers collect it to know the vault is open.
     */
    val open = MutableStateFlow(false)

    // Resets the wrong-PIN count and any pending wait.
    fun clearTries(editor: SharedPreferences.Editor) = editor.putInt("wrong", 0)
        .remove("until").remove("waitFor").remove("waitFrom").remove("waitUntil").remove("boot")

    /**
     * Returns true only when no "hash" is stored and the vault has content, either in the index or
     * on disk.
     */
    fun pinMissing(): Boolean {
        if (pins.contains("hash")) return false
        // Locked items exist but no PIN has been set yet.
        return synchronized(this) { items.isNotEmpty() } || dir.listFiles()?.any { it.isFile } == true
    }

    /**
     * Returns the milliseconds still to wait, or 0. waitFor holds the full duration, waitFrom its
     * start on elapsedRealtime, waitUntil its wall-clock end, and boot the value of Ptp.boot()
     * when waitFrom was set.
     */
    fun waitMs(): Long {
        val total = pins.getLong("waitFor", 0)
        if (total <= 0) return 0
        val now = SystemClock.elapsedRealtime()
        val from = pins.getLong("waitFrom", 0)
        // from > now also takes the else branch, since a start in the future of this timeline
        // cannot be trusted.
        val left = if (pins.getInt("boot", -1) == Ptp.boot() && from <= now) {
            // Same boot: count on the monotonic timeline.
            from + total - now
        } else {
            // First read on this boot: carry the remaining wait over from the
            // wall clock and restart it on this boot's timeline.
            val remaining = (pins.getLong("waitUntil", 0) - System.currentTimeMillis())
                .coerceIn(0, total)
            pins.edit().putLong("waitFrom", now - (total - remaining))
                .putInt("boot", Ptp.boot()).commit()
            remaining
        }
        // Once expired, the keys are removed so later calls return at the total <= 0 check; the
        // wrong-PIN count is left alone.
        if (left <= 0) {
            pins.edit().remove("waitFor").remove("waitFrom")
                .remove("waitUntil").remove("boot").commit()
            return 0
        }
        return left
    }

    // PBKDF2 with 20,000 iterations instead of a fast hash.
    fun hash(input: String, salt: ByteArray): String {
        // 256 is the key length in bits, so the result is 32 bytes, or 44 Base64 characters. The
        // same input and salt always give the same string, so a stored hash can be compared
        // directly.
        val spec = PBEKeySpec(input.toCharArray(), salt, 20000, 256)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        return Base64.encodeToString(derived.encoded, Base64.NO_WRAP)
    }

    /** Stores [pin]'s hash with a new salt; like the PIN, it opens the vault and resets the
     *  wrong-PIN count. */
    fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        pins.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", hash(pin, salt)).also(::clearTries).commit()
        open.value = true
    }

    /**
     * Opens the vault when [pin] is the stored one. A wrong PIN counts, and from the fifth on
     * starts a wait of 30 s that doubles with each further one.
     */
    fun enter(pin: String): Boolean {
        val salt = Base64.decode(pins.getString("salt", ""), Base64.NO_WRAP)
        if (hash(pin, salt) == pins.getString("hash", null)) {
            pins.edit().also(::clearTries).commit()
            open.value = true
            return true
        }
        val wrong = pins.getInt("wrong", 0) + 1
        val edit = pins.edit().putInt("wrong", wrong)
        if (wrong >= 5) {
            val wait = 30_000L shl (wrong - 5)
            edit.putLong("waitFor", wait).putLong("waitFrom", SystemClock.elapsedRealtime())
                .putLong("waitUntil", System.currentTimeMillis() + wait).putInt("boot", Ptp.boot())
        }
        edit.commit()
        return false
    }

    fun isLocked(shot: Shot): Boolean {
        val uri = shot.uri
        // Vault shots carry file: URIs under dir, while gallery shots do not, so this prefix test
        // tells them apart.
        return uri.scheme == "file" && uri.path?.startsWith(dir.path) == true
    }

    /**
     * False when the keyguard service is unavailable.
     */
    fun phoneLock(context: Context) =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    // Confirms the device credential before a new PIN is set.
    fun askPhone(context: Context, then: (Boolean) -> Unit) {
        // Below API 30, or with no secure lock, then(false) runs at once on the caller's thread;
        // otherwise it runs later on the main executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !phoneLock(context)) return then(false)
        runCatching {
            BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.locked_new_pin_title))
                .setSubtitle(context.getString(R.string.locked_new_pin_subtitle))
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL).build()
                .authenticate(CancellationSignal(), context.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                        ) = then(true)

                        // Cancels also arrive here. onAuthenticationFailed is not overridden, so a
                        // rejected attempt leaves the prompt open without calling then.
                        override fun onAuthenticationError(code: Int, errString: CharSequence) = then(false)
                    })
        }.onFailure { then(false) }
    }

    /**
     * True only on API 30+ with a strong biometric usable now; any exception counts as false.
     */
    fun fingerprint(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        runCatching {
            context.getSystemService(BiometricManager::class.java)?.canAuthenticate(BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }.getOrDefault(false)

    fun askFingerprint(context: Context, then: (Boolean) -> Unit) {
        // Strong-biometric-only prompts need a negative button; tapping it reports false so the
        // PIN can be used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !fingerprint(context)) return then(false)
        runCatching {
            BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.locked_fingerprint_title))
                .setSubtitle(context.getString(R.string.locked_fingerprint_subtitle))
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .setNegativeButton(context.getString(R.string.locked_use_pin),
                    context.mainExecutor) { _, _ -> then(false) }.build()
                .authenticate(CancellationSignal(), context.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                        ) {
                            // A fingerprint opens the vault like the PIN and
                            // resets the wrong-PIN count.
                            pins.edit().also(::clearTries).commit()
                            open.value = true
                            then(true)
                        }

                        override fun onAuthenticationError(code: Int, errString: CharSequence) =
                            then(false)
                    })
        }.onFailure { then(false) }
    }

    /**
     * Shares the object monitor with the synchronized(this@Locked) blocks, so it never interleaves
     * with index edits. Write errors are swallowed.
     */
    @Synchronized
    fun save() {
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject().put("file", it.file).put("video", it.video)
                .put("taken", it.taken).put("mime", it.mime))
        }
        // Write-then-rename so a kill mid-write leaves the old index intact.
        runCatching {
            val tmp = File(indexFile.path + ".tmp")
            tmp.writeText(array.toString())
            tmp.renameTo(indexFile)
        }
    }

    /**
     * Returns a delete-request sender, or null, and throws IOException when some copies failed and
     * nothing awaits deletion.
     */
    suspend fun lock(shots: List<Shot>): IntentSender? = withContext(Dispatchers.IO) {
        val context = KameraPlusApp.ctx
        val resolver = context.contentResolver
        dir.mkdirs()
        val removable = mutableListOf<Uri>()
        val moved = mutableListOf<Item>()
        var failed = 0
        for (shot in shots) {
            if (isLocked(shot)) continue
            // Yields name to mime; a null name becomes "photo" and a null mime "", and any query
            // error leaves meta null.
            val meta = runCatching { resolver.query(shot.uri,
                arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE),
                null, null, null)?.use { if (it.moveToFirst())
                (it.getString(0) ?: "photo") to (it.getString(1) ?: "") else null } }.getOrNull()
            val original = meta?.first ?: if (shot.video) "video.mp4" else "photo.jpg"
            // MIME order: the MediaStore column, then the extension, then the video flag.
            val mime = meta?.second.orEmpty().ifEmpty {
                Import.mimeOf(original) ?: if (shot.video) "video/mp4" else "image/jpeg"
            }
            // Flat, collision-free file names inside the vault.
            val name = synchronized(this@Locked) {
                // Slashes are replaced so the name stays inside dir. Example: if "IMG_1.jpg" is
                // taken, "IMG_1 (2).jpg" is tried, then "IMG_1 (3).jpg"; a name without a dot gets
                // no extension added.
                var unique = original.replace('/', '_')
                if (File(dir, unique).exists() || items.any { it.file == unique }) {
                    val dot = unique.lastIndexOf('.')
                    val stem = if (dot == -1) unique else unique.substring(0, dot)
                    val ext = unique.substringAfterLast('.', "")
                    var i = 2
                    do {
                        unique = "$stem ($i)" + (if (ext.isEmpty()) "" else ".$ext")
                        i++
                    } while (File(dir, unique).exists())
                }
                unique
            }
            // False when openInputStream returns null or the copy throws; any partial file is
            // removed below.
            val ok = runCatching {
                resolver.openInputStream(shot.uri)?.use { input ->
                    File(dir, name).outputStream().use { input.copyTo(it, 64 * 1024) }
                } != null
            }.getOrDefault(false)
            if (!ok) {
                File(dir, name).delete()
                failed++
                continue
            }
            val item = Item(name, shot.video, shot.taken, mime)
            // Saving after each file keeps already copied items listed if the batch stops part
            // way.
            synchronized(this@Locked) {
                items.add(item)
                save()
            }
            // Drop the original from the album and thumbnail caches.
            Albums.idOf(shot)?.let { id -> Albums.forget(listOf(id)) }
            Thumbs.forget(shot)
            try {
                resolver.delete(shot.uri, null, null)
            } catch (_: SecurityException) {
                // Originals we may not delete directly go through the system's delete request.
                removable.add(shot.uri)
                moved.add(item)
            }
        }
        // Replaces waiting with this batch's pending items only.
        waiting = moved
        // Report failures when nothing is left awaiting the delete request.
        if (failed > 0 && removable.isEmpty()) throw IOException("$failed couldn't be moved.")
        if (removable.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) MediaStore
            .createDeleteRequest(resolver, removable).intentSender
        else {
            // Below API 30 no delete request exists, so the pending copies are dropped at once and
            // the originals stay in the gallery.
            if (removable.isNotEmpty()) confirmed(false)
            null
        }
    }

    // Items copied into the vault whose originals still await the system delete request.
    var waiting: List<Item> = emptyList()

    // Without the deletion the vault copies of the waiting items are dropped again.
    @Synchronized
    fun confirmed(deleted: Boolean) {
        // confirmed(true) keeps the copies; confirmed(false) removes their files and index
        // entries. Either way waiting is cleared and the index saved.
        if (!deleted) for (item in waiting) {
            File(dir, item.file).delete()
            items.remove(item)
        }
        waiting = emptyList()
        save()
    }

    @Synchronized
    fun delete(shots: List<Shot>) {
        for (shot in shots) {
            // Shots not in the vault find no item and are skipped. The index is saved once at the
            // end.
            val item = items.firstOrNull { File(dir, it.file).path == shot.uri.path }
            if (item != null) {
                File(dir, item.file).delete()
                Thumbs.forget(shot)
                items.remove(item)
            }
        }
        save()
    }

    /**
     * Returns how many shots were fully restored; shots not in the index are skipped.
     */
    suspend fun unlock(shots: ArrayList<Shot>): Int = withContext(Dispatchers.IO) {
        val context = KameraPlusApp.ctx
        val resolver = context.contentResolver
        var done = 0
        for (shot in shots) {
            val item = synchronized(this@Locked) { items.firstOrNull { File(dir, it.file).path == shot.uri.path } } ?: continue
            val source = File(dir, item.file)
            // IS_PENDING hides the new entry from other apps until the copy is complete.
            val landing = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, item.file)
                put(MediaStore.MediaColumns.MIME_TYPE, item.mime)
                // The vault name becomes the display name under DCIM/Camera.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera")
                put(MediaStore.MediaColumns.DATE_TAKEN, item.taken)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // A failed insert skips the shot and leaves the vault copy in place.
            val target = resolver.insert(
                if (item.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                landing) ?: continue
            // A null output stream is turned into an exception so that clearing IS_PENDING is
            // never reached on a failed copy.
            val ok = try {
                resolver.openOutputStream(target)?.use { out ->
                    source.inputStream().use { it.copyTo(out, 64 * 1024) }
                } ?: throw IOException()
                resolver.update(target, ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }, null, null)
                true
            } catch (e: Exception) {
                false
            }
            if (!ok) {
                // The pending row is removed and the vault file kept, so the shot can be restored
                // again later.
                resolver.delete(target, null, null)
                continue
            }
            // The vault copy is only removed once the gallery copy is complete.
            Thumbs.forget(shot)
            source.delete()
            synchronized(this@Locked) {
                items.remove(item)
                save()
            }
            done++
        }
        done
    }
}
