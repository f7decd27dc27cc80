// Stand-in for the GL renderer: draws nothing (Robolectric's GLES20 has no pixels either).
package ly.img.android.opengl.canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Base of every GL resource. Live objects are kept weakly, so that a new or a lost GL context can
 * reach them through {@link #onGlContextCreated()} and {@link #releaseGlContext()}.
 */
public abstract class GlObject {

    private static final Set<GlObject> liveObjects =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<GlObject, Boolean>()));

    public GlObject() {
        liveObjects.add(this);
    }

    /**
     * Called when the GL context this object lives in is released.
     */
    protected void onRelease() {
    }

    /**
     * Called when this live object meets a new GL context.
     */
    protected void onRebound() {
    }

    /**
     * Runs the given work on the GL render thread.
     */
    public static void runWithGlContext(Runnable runnable) {
        ThreadUtils.runOnGlThread(runnable);
    }

    /**
     * Tells every live object that a new GL context exists.
     */
    public static void onGlContextCreated() {
        for (GlObject glObject : snapshot(false)) {
            glObject.onRebound();
        }
    }

    /**
     * Tells every live object that its GL context is released, then forgets them.
     */
    public static void releaseGlContext() {
        for (GlObject glObject : snapshot(true)) {
            glObject.onRelease();
        }
    }

    private static List<GlObject> snapshot(boolean clear) {
        synchronized (liveObjects) {
            List<GlObject> objects = new ArrayList<>(liveObjects);
            if (clear) {
                liveObjects.clear();
            }
            return objects;
        }
    }
}
