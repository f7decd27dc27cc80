// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl;

import android.opengl.GLES20;

/**
 * GL error reading.
 */
public final class EGLLogWrapper {

    private EGLLogWrapper() {
    }

    public static int readGlError() {
        return GLES20.glGetError();
    }
}
