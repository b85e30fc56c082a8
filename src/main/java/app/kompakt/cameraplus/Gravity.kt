/*
 * Reads the accelerometer only while a lifecycle owner is started, smooths each reading into g
 * with an exponential moving average, and passes a copy to onChange. start hooks the observer to
 * the owner's lifecycle after detaching any earlier one. The observer registers the listener on
 * ON_START and unregisters it on ON_STOP. stop detaches the observer and unregisters the listener.
 * listening prevents a second registration and an unneeded unregister, and samples tells the first
 * reading after each start apart from later ones.
 */
package app.kompakt.cameraplus

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

// Gravity: watches the accelerometer and reports a smoothed gravity vector to onChange.

class Gravity(context: Context, private val onChange: (FloatArray) -> Unit) :
    SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val accel = sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // Listen only between the owner's ON_START and ON_STOP.
    private var lifecycle: LifecycleRegistry? = null
    private var listening = false
    private val follow = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_START -> {
                val a = accel
                if (a != null && !listening) {
                    // Reset so the first reading after a restart replaces a stale g instead of
                    // being blended into it.
                    samples = 0
                    // Set true only when registerListener reports success; with no SensorManager
                    // or a failed registration it stays false, so ON_STOP does nothing.
                    listening = sensors?.registerListener(
                        this,
                        a,
                        SensorManager.SENSOR_DELAY_UI,
                    ) == true
                }
            }
            Lifecycle.Event.ON_STOP -> {
                if (listening) {
                    sensors?.unregisterListener(this)
                    listening = false
                }
            }
            else -> Unit
        }
    }

    private val g = FloatArray(3) // smoothed gravity vector
    private var samples = 0

    fun start(owner: LifecycleOwner) {
        // Detach from any earlier owner first, so repeated start calls never leave an old observer
        // or a registered listener behind.
        stop()
        (owner.lifecycle as LifecycleRegistry).also {
            it.addObserver(follow)
            lifecycle = it
        }
    }

    fun stop() {
        lifecycle?.removeObserver(follow)
        lifecycle = null
        if (listening) {
            sensors?.unregisterListener(this)
            listening = false
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        val v = e.values
        val raw = floatArrayOf(v[0], v[1], v[2])
        if (samples == 0) {
            System.arraycopy(raw, 0, g, 0, 3)
        } else {
            // Each reading moves g 30% toward the raw value: with g at 0 and repeated readings of
            // 10, g becomes 3, then 5.1, then 6.57.
            val k = 0.3f
            for (i in 0..2) {
                g[i] = g[i] + k * (raw[i] - g[i])
            }
        }
        samples++
        onChange(g.copyOf())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
