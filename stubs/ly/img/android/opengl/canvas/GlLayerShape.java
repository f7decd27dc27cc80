// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

/**
 * A shape with its own texture coordinates and those of a background texture.
 */
public class GlLayerShape extends GlShape {

    public GlLayerShape(float[] vertices, boolean isStatic) {
        super(vertices, isStatic);
    }

    public void updateVerticesData(float[] vertices, float[] texture, float[] backgroundTexture) {
    }
}
