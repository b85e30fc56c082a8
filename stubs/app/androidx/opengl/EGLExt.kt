/*
 * Stand-in for androidx.opengl.EGLExt (androidx.graphics:graphics-core, not served by the
 * registries here), with the members Steady.kt calls. The GL renderer is not rebuilt: no EGL image
 * holds the HardwareBuffer's pixels; each import gets a handle of its own, which is destroyed at
 * once, and binding one to a texture does nothing.
 */
package androidx.opengl

import android.hardware.HardwareBuffer
import android.opengl.EGLDisplay
import java.util.concurrent.atomic.AtomicLong

class EGLExt {
    companion object {
        private val handles = AtomicLong()

        /** Imports [hardwareBuffer] as an EGL image. */
        @JvmStatic
        fun eglCreateImageFromHardwareBuffer(eglDisplay: EGLDisplay, hardwareBuffer: HardwareBuffer): EGLImageKHR? =
            EGLImageKHR(handles.incrementAndGet())

        /** Destroys [image]. */
        @JvmStatic
        fun eglDestroyImageKHR(eglDisplay: EGLDisplay, image: EGLImageKHR): Boolean = true

        /** Binds [image] to the texture bound at [target]. */
        @JvmStatic
        fun glEGLImageTargetTexture2DOES(target: Int, image: EGLImageKHR) {}
    }
}
