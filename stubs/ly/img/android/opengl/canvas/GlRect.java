// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;

/**
 * A rectangle drawn inside a context rectangle.
 */
public class GlRect extends GlObject {

    public void setShape(MultiRect rect, Transformation transformation, MultiRect context) {
    }

    public void enable(GlProgramShapeDraw program) {
    }

    public void draw() {
    }

    public void disable() {
    }
}
