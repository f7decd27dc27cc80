// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.programs;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Draws a texture with its colours shifted into the encoder's order.
 */
public class GlProgramColorShift extends GlObject {

    public void use() {
    }

    public void setUniformImage(GlTexture texture) {
    }

    public void blitToViewPort() {
    }
}
