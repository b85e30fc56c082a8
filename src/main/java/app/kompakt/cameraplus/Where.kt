package app.kompakt.cameraplus

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tracks the phone's most recent location fix, while location permission is granted.
 */
object Where {

    val last = MutableStateFlow<Location?>(null)
    private var listening = false

    fun allowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** The last fix, if location is enabled and the fix is at most ten minutes old. */
    fun now(): Location? {
        if (!KameraPlusApp.prefs.location.value) return null
        val l = last.value ?: return null
        val staleMs = (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000
        return if (staleMs <= 10 * 60_000) l else null
    }

    /** Whether a new fix should replace the old one: newer by over two minutes, or not older and not much less accurate. */
    internal fun better(fix: Location, old: Location?): Boolean {
        if (old == null) return true
        val dtNs = fix.elapsedRealtimeNanos - old.elapsedRealtimeNanos
        if (dtNs > 120_000_000_000L) return true
        if (dtNs < 0L) return false
        if (fix.hasAccuracy() && old.hasAccuracy() &&
            fix.accuracy > old.accuracy * 1.5f) return false
        return true
    }

    fun start(context: Context) {
        if (listening || !allowed(context)) return
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        val providers = lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

        // Seed with the last known fixes so there is a position before the first update.
        for (p in providers) {
            val loc = runCatching { lm.getLastKnownLocation(p) }.getOrNull() ?: continue
            if (better(loc, last.value)) last.value = loc
        }

        for (p in providers) {
            runCatching {
                lm.requestLocationUpdates(p, 2000L, 0f, listener, Looper.getMainLooper())
            }
        }
        listening = true
    }

    fun stop(context: Context) {
        if (!listening) return
        runCatching { context.getSystemService(LocationManager::class.java)?.removeUpdates(listener) }
        listening = false
    }

    private val listener = LocationListener { if (better(it, last.value)) last.value = it }
}
