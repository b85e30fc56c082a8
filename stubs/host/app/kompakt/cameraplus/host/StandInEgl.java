/*
 * Part of the plain GL stand-in (OpenGL is a renderer and is not rebuilt), over Robolectric's
 * ShadowEGL14, under which the steady-video pipeline (Steady.kt) and CameraX's own GL stage run.
 * Nothing is drawn: EGL_NO_DISPLAY/CONTEXT/SURFACE exist (EGL14's class init is native), each
 * pbuffer and window surface has a handle of its own, a window surface remembers its Surface, and
 * each swap hands the camera stand-in's frame on to that Surface's consumer as the capture session
 * does for its targets.
 */
package app.kompakt.cameraplus.host;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class StandInEgl extends ShadowEGL14 {
    private static final AtomicLong handles = new AtomicLong(100);
    private static final Map<Long, Surface> windows = new ConcurrentHashMap<>();

    private static <T> T make(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static void _nativeClassInit() {
        EGL14.EGL_NO_CONTEXT = make(EGLContext.class, 0);
        EGL14.EGL_NO_DISPLAY = make(EGLDisplay.class, 0);
        EGL14.EGL_NO_SURFACE = make(EGLSurface.class, 0);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a, int o) {
        return make(EGLSurface.class, handles.incrementAndGet());
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object win, int[] a, int o) {
        long h = handles.incrementAndGet();
        windows.put(h, (Surface) win);
        return make(EGLSurface.class, h);
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
        windows.remove(s.getNativeHandle());
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
        Surface surface = windows.get(s.getNativeHandle());
        if (surface == null || StandInTextureView.Companion.deliver(surface) || StandInMediaCodec.Companion.deliver(surface, System.nanoTime())) return true;
        SurfaceTexture texture = StandInSurface.textureOf(surface);
        if (texture == null && Shadow.extract(surface) instanceof ShadowSurface) texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        if (texture != null) {
            // what the native side does when a buffer is queued: the texture's frame-available callback
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
        return true;
    }
}
