/*
 * Part of the camera stand-in (see StandInCamera.kt), for NATIVE graphics only (the start command's
 * screenshot): the Surfaces that the stand-in's SurfaceTextures give (the viewfinder's and the image
 * readers') have no native texture behind them, so Robolectric's native Surface would be invalid and
 * CameraX would refuse them. Here they get a handle of their own that is valid and owns nothing; the
 * stand-in's capture session fills them as it does under LEGACY graphics. Every other Surface (the
 * window's) is left to Robolectric.
 */
package app.kompakt.cameraplus.host;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Surface.class, isInAndroidSdk = false)
public class StandInSurface extends ShadowNativeSurface {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, SurfaceTexture> textures = new ConcurrentHashMap<>();

    /** The texture [surface] was made from, when it is one of these. */
    static SurfaceTexture textureOf(Surface surface) {
        Long handle = ReflectionHelpers.getField(surface, "mNativeObject");
        return textures.get(handle);
    }

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) throws Surface.OutOfResourcesException {
        long made = ShadowNativeSurface.nativeCreateFromSurfaceTexture(texture);
        if (made != 0) return made;
        made = handles.decrementAndGet();
        textures.put(made, texture);
        return made;
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return handle < 0 || ShadowNativeSurface.nativeIsValid(handle);
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if (handle > 0) ShadowNativeSurface.nativeRelease(handle); else textures.remove(handle);
    }

    @Implementation
    protected static int nativeGetWidth(long handle) {
        return handle < 0 ? 0 : ShadowNativeSurface.nativeGetWidth(handle);
    }

    @Implementation
    protected static int nativeGetHeight(long handle) {
        return handle < 0 ? 0 : ShadowNativeSurface.nativeGetHeight(handle);
    }

    @Implementation
    protected static long nativeGetNextFrameNumber(long handle) {
        return handle < 0 ? 0 : ShadowNativeSurface.nativeGetNextFrameNumber(handle);
    }
}
