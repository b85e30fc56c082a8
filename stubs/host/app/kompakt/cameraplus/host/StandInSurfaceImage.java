/*
 * Part of the camera stand-in (see StandInCamera.kt): a camera frame's image holds a HardwareBuffer,
 * as a HAL's PRIVATE buffers do, so that the steady pipeline (Steady.glImage) can import it.
 */
package app.kompakt.cameraplus.host;

import android.hardware.HardwareBuffer;
import android.media.Image;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class StandInSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject Image image;

    @Implementation
    protected HardwareBuffer nativeGetHardwareBuffer() {
        return HardwareBuffer.create(image.getWidth(), image.getHeight(), HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
