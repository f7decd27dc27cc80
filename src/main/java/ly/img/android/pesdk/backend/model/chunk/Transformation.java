package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;

import java.util.ArrayDeque;

/**
 * A pooled {@link Matrix}: take one with {@link #obtain()} and give it back with {@link #recycle()}.
 */
public class Transformation extends Matrix {
    private static final int POOL_LIMIT = 100;
    private static final ArrayDeque<Transformation> POOL = new ArrayDeque<>();

    /**
     * Returns an identity transformation.
     */
    public static Transformation obtain() {
        Transformation transformation;
        synchronized (POOL) {
            transformation = POOL.poll();
        }
        if (transformation == null) {
            return new Transformation();
        }
        // reset makes a pooled matrix the identity again, like a new one.
        transformation.reset();
        return transformation;
    }

    public void recycle() {
        synchronized (POOL) {
            // At most 100 matrices are kept and extras are dropped. A recycled one may be handed
            // out by the next obtain, so it must not be used afterwards.
            if (POOL.size() < POOL_LIMIT) {
                POOL.push(this);
            }
        }
    }
}
