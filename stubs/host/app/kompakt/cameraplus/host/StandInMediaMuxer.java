/*
 * Part of the video encoder stand-in (see StandInEncoder.kt): the muxer writes to the file it was
 * given even after its opener closes that file's descriptor, as Android's muxer does (it keeps a
 * copy). Robolectric's writes to the very descriptor, which CameraX's Recorder closes once the
 * muxer is made; here the muxer gets the same file opened anew (through /proc/self/fd).
 */
package app.kompakt.cameraplus.host;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class StandInMediaMuxer extends ShadowMediaMuxer {
    private static final Map<Long, FileOutputStream> files = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        int number = ReflectionHelpers.getField(fd, "fd");
        FileOutputStream file = new FileOutputStream("/proc/self/fd/" + number);
        long muxer = ShadowMediaMuxer.nativeSetup(file.getFD(), format);
        files.put(muxer, file);
        return muxer;
    }

    @Implementation
    protected static void nativeStop(long muxer) {
        ShadowMediaMuxer.nativeStop(muxer);
        files.remove(muxer);
    }
}
