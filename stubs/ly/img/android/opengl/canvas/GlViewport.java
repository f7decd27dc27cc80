// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

/**
 * The GL viewport of a frame buffer.
 */
public class GlViewport extends GlObject {

    public void enable(int width, int height) {
    }

    public void disable() {
    }
}
