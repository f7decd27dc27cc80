// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

import android.graphics.RectF;

/**
 * A scissor box that clips drawing to the visible part of a region.
 */
public class GlClearScissor extends GlObject {

    /**
     * Regions are ignored in this stub; nothing is clipped.
     */
    public GlClearScissor set(RectF visibleRegion, RectF region) {
        return this;
    }

    public void enable() {
    }

    public void disable() {
    }
}
