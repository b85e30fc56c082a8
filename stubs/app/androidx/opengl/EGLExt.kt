/*
 * Stand-in for androidx.opengl.EGLExt (androidx.graphics:graphics-core, not served by the
 * registries here), with the members Steady.kt calls. The GL renderer is not rebuilt: the host has
 * no EGL driver to hand a HardwareBuffer to, so no EGL image is made (null, which Steady.kt reports
 * as an error) and destroying one is refused.
 */
package androidx.opengl

import android.hardware.HardwareBuffer
import android.opengl.EGLDisplay

class EGLExt {
    companion object {
        /** Imports [hardwareBuffer] as an EGL image; null when it can't be made. */
        @JvmStatic
        fun eglCreateImageFromHardwareBuffer(eglDisplay: EGLDisplay, hardwareBuffer: HardwareBuffer): EGLImageKHR? = null

        /** Destroys [image]; false when nothing was destroyed. */
        @JvmStatic
        fun eglDestroyImageKHR(eglDisplay: EGLDisplay, image: EGLImageKHR): Boolean = false

        /** Binds [image] to the texture bound at [target]. */
        @JvmStatic
        fun glEGLImageTargetTexture2DOES(target: Int, image: EGLImageKHR) {}
    }
}
