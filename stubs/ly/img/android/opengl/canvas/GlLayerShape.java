// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

/**
 * A shape with its own texture coordinates and those of a background texture.
 */
public class GlLayerShape extends GlShape {

    private float[] textureData = new float[0];
    private float[] backgroundTextureData = new float[0];

    public GlLayerShape(float[] vertices, boolean isStatic) {
        super(vertices, isStatic);
    }

    /**
     * Keeps copies of the vertices, the texture and the background texture coordinates.
     */
    public void updateVerticesData(float[] vertices, float[] texture, float[] backgroundTexture) {
        this.vertices = vertices.clone();
        this.textureData = texture.clone();
        this.backgroundTextureData = backgroundTexture.clone();
    }

    public float[] getVerticesData() {
        return vertices;
    }

    public float[] getTextureData() {
        return textureData;
    }

    public float[] getBackgroundTextureData() {
        return backgroundTextureData;
    }
}
