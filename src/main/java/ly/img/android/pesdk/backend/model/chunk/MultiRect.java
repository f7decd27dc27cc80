package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.RectF;

import java.util.ArrayDeque;

/**
 * A pooled {@link RectF}: take one with {@link #obtain()} and give it back with {@link #recycle()}.
 */
public class MultiRect extends RectF {
    private static final int POOL_LIMIT = 100;
    private static final ArrayDeque<MultiRect> POOL = new ArrayDeque<>();

    public static MultiRect obtain() {
        MultiRect rect;
        synchronized (POOL) {
            // poll takes the most recently pushed rect, or null when the pool is empty.
            rect = POOL.poll();
        }
        if (rect == null) {
            return new MultiRect();
        }
        // setEmpty zeroes a reused rect so it starts like a new one.
        rect.setEmpty();
        return rect;
    }

    public static MultiRect obtain(float left, float top, float right, float bottom) {
        MultiRect rect = obtain();
        rect.set(left, top, right, bottom);
        return rect;
    }

    public static MultiRect obtain(int left, int top, int right, int bottom) {
        return obtain((float) left, (float) top, (float) right, (float) bottom);
    }

    public void recycle() {
        synchronized (POOL) {
            // At most 100 rects are kept and extras are dropped. A recycled rect may be handed out
            // by the next obtain, so it must not be used afterwards.
            if (POOL.size() < POOL_LIMIT) {
                POOL.push(this);
            }
        }
    }

    public float getWidth() {
        return width();
    }

    public float getHeight() {
        return height();
    }

    /**
     * Swaps top and bottom.
     */
    public void flipVertical() {
        // Afterwards a normal rect has top greater than bottom, so height() is negative.
        float oldTop = top;
        top = bottom;
        bottom = oldTop;
    }

    /**
     * Writes the corners as x, y pairs: left-top, left-bottom, right-top, right-bottom.
     */
    public float[] getEdges(float[] out) {
        // out needs at least 8 entries; the order zigzags rather than going round the rect.
        out[0] = left;
        out[1] = top;
        out[2] = left;
        out[3] = bottom;
        out[4] = right;
        out[5] = top;
        out[6] = right;
        out[7] = bottom;
        return out;
    }

    /**
     * Sets out to the largest rect of the aspect ratio aspectW:aspectH that fits in the context
     * (fill: the smallest that covers it), centred in the rect 0, 0, contextW, contextH.
     */
    public static MultiRect generateCenteredRect(MultiRect out, double aspectW, double aspectH,
                                                 double contextW, double contextH, boolean fill) {
        // Example: aspect 4:3 in 1000x500 gives scales 250 and 166.67. Fit picks 166.67, giving
        // 666.67x500 at left 166.67. Fill picks 250, giving 1000x750 at top -125.
        double scaleX = contextW / aspectW;
        double scaleY = contextH / aspectH;
        double scale = fill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        double width = aspectW * scale;
        double height = aspectH * scale;
        double left = (contextW - width) / 2;
        double top = (contextH - height) / 2;
        out.set((float) left, (float) top, (float) (left + width), (float) (top + height));
        return out;
    }

    /**
     * Moves the rect so that its centre is x, y.
     */
    public MultiRect setCenter(double x, double y) {
        offset((float) (x - centerX()), (float) (y - centerY()));
        return this;
    }
}
