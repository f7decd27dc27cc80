package ly.img.android.pesdk.backend.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.ui.activity.ImgLyContext;

/**
 * A view that queues GL work onto the GL render thread. While paused, queued work is held until
 * it is resumed.
 */
public class GlGround extends View {

    protected final StateHandler stateHandler;

    /**
     * Guarded by its own lock, together with paused.
     */
    private final List<Runnable> heldWork = new ArrayList<>();
    private boolean paused = false;

    public GlGround(Context context) {
        this(context, null);
    }

    public GlGround(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an ImgLyContext, or construction throws ClassCastException.
        stateHandler = ((ImgLyContext) getContext()).getStateHandler();
    }

    /**
     * Runs the work on the GL render thread, or holds it while paused.
     */
    protected void queueEvent(Runnable work) {
        synchronized (heldWork) {
            if (paused) {
                heldWork.add(work);
                return;
            }
        }
        // Handed on outside the lock, so setPaused is not blocked by it.
        GlObject.runWithGlContext(work);
    }

    /**
     * Pauses or resumes the queue; resuming hands the held work on in order.
     */
    protected void setPaused(boolean paused) {
        List<Runnable> work;
        synchronized (heldWork) {
            this.paused = paused;
            if (paused) {
                // Pausing keeps any work already held.
                return;
            }
            // Copied and cleared under the lock, then run in order outside it.
            work = new ArrayList<>(heldWork);
            heldWork.clear();
        }
        for (Runnable runnable : work) {
            GlObject.runWithGlContext(runnable);
        }
    }

    /**
     * Drops the held work.
     */
    protected void dropHeldWork() {
        synchronized (heldWork) {
            heldWork.clear();
        }
    }

    /**
     * Runs the export stack of the SaveSettings on the GL render thread, pass by pass, until the
     * export is done.
     */
    public void startExport() {
        // The whole export is one queued job. While paused, it waits with the other held work.
        queueEvent(() -> {
            SaveSettings saveSettings = stateHandler.getStateModel(SaveSettings.class);
            RoxOperator exportOperator = new RoxOperator(stateHandler, true);
            exportOperator.setExportOperations(saveSettings.getExportOperatorClasses());
            stateHandler.getStateModel(ProgressState.class).notifyExportStart();
            // At least one pass runs. Passes continue while SaveSettings reports export mode.
            do {
                exportOperator.render(false);
            } while (saveSettings.isInExportMode());
        });
    }
}
