// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

import android.graphics.RectF;

/**
 * A scissor box that clips drawing to the visible part of a region.
 */
public class GlClearScissor extends GlObject {

    private final RectF clipRect = new RectF();

    /**
     * Keeps the part of the visible region that lies in the region, relative to the region's
     * top-left corner (empty when they do not meet).
     */
    public GlClearScissor set(RectF visibleRegion, RectF region) {
        if (clipRect.setIntersect(visibleRegion, region)) {
            clipRect.offset(-region.left, -region.top);
        } else {
            clipRect.setEmpty();
        }
        return this;
    }

    public void enable() {
    }

    public void disable() {
    }

    public RectF getClipRect() {
        return new RectF(clipRect);
    }
}
