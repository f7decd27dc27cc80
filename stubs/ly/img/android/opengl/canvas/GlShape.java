// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

import android.graphics.RectF;

import ly.img.android.opengl.programs.GlProgramShapeDraw;

/**
 * A shape of vertices drawn as a triangle strip.
 */
public class GlShape extends GlObject {

    /**
     * The whole viewport as a strip: left-top, left-bottom, right-top, right-bottom.
     */
    public static final float[] FILL_VIEWPORT_VERTICES_DATA = {
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
    };

    public GlShape(float[] vertices, boolean isStatic) {
    }

    public void enable(GlProgramShapeDraw program) {
    }

    public void disable() {
    }

    /**
     * Maps x,y pairs in place from the region's space to texture space (0..1, top-down).
     */
    public static void normalizeToTextureCords(float[] points, RectF region) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = (points[i] - region.left) / region.width();
            points[i + 1] = (points[i + 1] - region.top) / region.height();
        }
    }

    /**
     * Maps x,y pairs in place from the region's space to vertex space (-1..1, y up).
     */
    public static void normalizeToVertexCords(float[] points, RectF region) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = 2f * (points[i] - region.left) / region.width() - 1f;
            points[i + 1] = 1f - 2f * (points[i + 1] - region.top) / region.height();
        }
    }
}
