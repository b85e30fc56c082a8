/*
 * Sets up process-wide state when the app starts. It keeps itself and a Prefs wrapper over the
 * "camera" preferences in the companion, supplies the CameraX configuration, and starts background
 * cleanup. ctx and prefs are lateinit, so reading them before onCreate throws. scope runs on the
 * main thread under a SupervisorJob, so one failing coroutine does not cancel the others.
 */
package app.kompakt.cameraplus

import android.app.Application
import android.util.Log
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class KameraPlusApp : Application(), CameraXConfig.Provider {

    companion object {
        lateinit var ctx: KameraPlusApp
            private set
        lateinit var prefs: Prefs
            private set
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    /**
     * CameraX uses this configuration: only the default back camera is made available, and only
     * errors are logged.
     */
    override fun getCameraXConfig(): CameraXConfig =
            CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setAvailableCamerasLimiter(CameraSelector.DEFAULT_BACK_CAMERA)
                .setMinimumLoggingLevel(Log.ERROR)
                .build()

    override fun onCreate() {
        super.onCreate()
        ctx = this
        val p = getSharedPreferences("camera", MODE_PRIVATE)
        // Seeded only when the key is absent, so a value stored later is never overwritten.
        if (!p.contains("location")) {
            // first run: seed the location setting
            p.edit().putBoolean("location", Where.allowed(this)).apply()
        }
        prefs = Prefs(p)
        ProcessCameraProvider.getInstance(this) // start CameraX early, so the camera opens sooner
        // Runs on a plain thread that nobody waits for, so it can overlap the rest of startup.
        Thread { Shots.clearOrphans() }.start()
        if (!p.getBoolean("redated", false)) {
            scope.launch {
                // redate own shots once; the flag is only set when that succeeds
                runCatching { Shots.redateOwn() }
                    .onSuccess { p.edit().putBoolean("redated", true).apply() }
            }
        }
    }
}
