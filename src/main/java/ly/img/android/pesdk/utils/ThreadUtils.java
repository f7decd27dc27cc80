package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ly.img.android.opengl.canvas.GlObject;

/**
 * The main thread, the GL render thread and the hold on the GL context.
 */
public class ThreadUtils {
    private static final Object GL_RENDER_LOCK = new Object();
    private static int glRenderHolds = 0;
    private static Handler glHandler = null;

    public interface MainThreadRunnable {
        void run();
    }

    /**
     * Runs now when called on the main thread, else posts to it.
     */
    public static void runOnMainThread(MainThreadRunnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }
    }

    public static void postToMainThread(MainThreadRunnable runnable) {
        // A new handler is made on each call, and the runnable is always queued, even when the
        // caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable::run);
    }

    /**
     * Posts to the GL render thread, which is started on first use (and again if its looper quit).
     */
    public static synchronized void runOnGlThread(Runnable runnable) {
        // post returns false once the looper has quit. A fresh thread and handler then take the
        // runnable, so it is not dropped.
        if (glHandler == null || !glHandler.post(runnable)) {
            HandlerThread thread = new HandlerThread("GlRenderThread");
            thread.start();
            glHandler = new Handler(thread.getLooper());
            glHandler.post(runnable);
        }
    }

    /**
     * Takes a hold on the GL context; the first hold tells the GL objects of a new context.
     */
    public static void acquireGlRender() {
        boolean created;
        synchronized (GL_RENDER_LOCK) {
            // Only the count changes under the lock. The GlObject calls run after the lock is
            // left.
            created = glRenderHolds++ == 0;
        }
        if (created) {
            GlObject.onGlContextCreated();
        }
    }

    /**
     * Drops a hold, if any; dropping the last one releases the GL context.
     */
    public static void saveReleaseGlRender() {
        boolean released;
        synchronized (GL_RENDER_LOCK) {
            // Releases beyond the holds taken are ignored, so the count never goes below zero.
            if (glRenderHolds == 0) {
                return;
            }
            released = --glRenderHolds == 0;
        }
        if (released) {
            GlObject.releaseGlContext();
        }
    }
}
