/*
 * Part of the plain GL stand-in (see StandInEgl.java), over Robolectric's ShadowGLES20: a version
 * string that CameraX's GL stage can parse.
 */
package app.kompakt.cameraplus.host;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class StandInGles extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? "OpenGL ES 3.0" : "";
    }
}
