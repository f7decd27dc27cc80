package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.LevelProgress;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This holds the states of an PESDK UI ProgressState
 */
public class ProgressState extends ImglyState {

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "ProgressState.";
        public static final String PREVIEW_BUSY = CLASS + "PREVIEW_BUSY";
        public static final String PREVIEW_IDLE = CLASS + "PREVIEW_IDLE";
        public static final String EXPORT_START = CLASS + "EXPORT_START";
        public static final String EXPORT_FINISH = CLASS + "EXPORT_FINISH";
        public static final String EXPORT_PROGRESS = CLASS + "EXPORT_PROGRESS";
    }

    /**
     * @deprecated Use OnResultSaveProgress instead
     */
    @SuppressWarnings("unused")
    @Deprecated
    public interface OnImageSaveProgress {
        /**
         * Called with the current progress of the export
         *
         * @param percent The percent of how much the export is compete (0.0 - 1.0f)
         */
        void onImageSaveProgress(float percent);
    }

    /**
     * This callback is called with the progress of the export
     */
    @SuppressWarnings("unused")
    public interface OnResultSaveProgress {
        /**
         * Called with the current progress of the export
         *
         * @param percent The percent of how much the export is compete (0.0 - 1.0f)
         */
        void onResultSaveProgress(float percent);
    }

    /**
     * compareAndSet below makes start and finish fire only on a real change, so EXPORT_START and
     * EXPORT_FINISH each dispatch once per export even if notified twice.
     */
    private AtomicBoolean exportRunning = new AtomicBoolean(false);
    private AtomicBoolean previewBusy = new AtomicBoolean(false);
    private LevelProgress levelProgress = new LevelProgress();
    private OnResultSaveProgress onResultSaveProgressCallback = null;
    /**
     * Posted to the main thread by setExportProgress, so the save callback always runs there,
     * whatever thread renders.
     */
    private ThreadUtils.MainThreadRunnable updateProgressCallback = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            // Read once into a local so a concurrent setter cannot null the field between the
            // check and the call.
            OnResultSaveProgress onResultSaveProgressCallback = ProgressState.this.onResultSaveProgressCallback;
            if (onResultSaveProgressCallback != null) {
                onResultSaveProgressCallback.onResultSaveProgress(
                    getExportProgress());
            }
        }
    };

    /**
     * To set {@link OnImageSaveProgress} to user for using this method
     * {@link SaveSettings#saveImage(SaveSettings.OnImageSaved, OnImageSaveProgress)}
     *
     * @deprecated Use {@link #setOnResultSaveProgressCallback(OnResultSaveProgress)} instead
     */
    @SuppressWarnings("unused")
    @Deprecated
    public void setOnImageSaveProgressCallback(OnImageSaveProgress onImageSaveProgressCallback) {
        // Wraps the old interface in the new one; a null argument fails here with a
        // NullPointerException instead of clearing the callback.
        this.onResultSaveProgressCallback = onImageSaveProgressCallback::onImageSaveProgress;
    }

    /**
     * To set {@link OnResultSaveProgress} to user for using this method
     * {@link SaveSettings#saveResult(SaveSettings.OnResultSaved, OnResultSaveProgress)}
     */
    @SuppressWarnings("unused")
    public void setOnResultSaveProgressCallback(OnResultSaveProgress onResultSaveProgressCallback) {
        this.onResultSaveProgressCallback = onResultSaveProgressCallback;
    }

    /**
     * Set the PESdk as busy to know that we currently making the preview ready to done,
     * by call this method with <code>false</code> means the PESDK has done to make the preview ready.
     *
     * @param busy If true the SDK is busy, if false, the SDK is ready
     */
    public void setPreviewBusy(boolean busy) {
        // Only a real transition dispatches: calling with the current value is a no-op, so BUSY
        // and IDLE alternate.
        if (previewBusy.compareAndSet(!busy, busy)) {
            dispatchEvent(busy? Event.PREVIEW_BUSY: Event.PREVIEW_IDLE);
        }
    }

    public void notifyExportStart() {
        if (exportRunning.compareAndSet(false, true)) {
            dispatchEvent(Event.EXPORT_START);
        }
    }

    /**
     * Resets the level progress after the finish event, so listeners reacting to EXPORT_FINISH
     * still read the final progress.
     */
    public synchronized void notifyExportFinish() {
        if (exportRunning.compareAndSet(true, false)) {
            dispatchEvent(Event.EXPORT_FINISH);
            levelProgress.reset();
        }
    }

    /**
     * Set the progress of a step in the current export
     * <p>
     * A export can have different steps in the render process.
     * The step count helps to get know what step this progress is.
     * </p>
     *
     * @param level     The level of this progress
     * @param stepCount The count of all steps in the export
     * @param step      An index from 0 to step (but not step) of the current progress in all steps
     */
    public void setExportProgress(int level, long stepCount, long step) {
        // The event fires on every step, while the user callback is only queued when one is set.
        levelProgress.setLevelProgress(level, stepCount, step);
        dispatchEvent(Event.EXPORT_PROGRESS);
        if (onResultSaveProgressCallback != null) {
            ThreadUtils.runOnMainThread(updateProgressCallback);
        }
    }

    /**
     * Widens to the long overload; the cast on step selects it instead of recursing into this one.
     */
    public void setExportProgress(int level, int stepCount, int step) {
        setExportProgress(level, stepCount, (long) step);
    }

    @SuppressWarnings("unused")
    public boolean isExportRunning() {
        return exportRunning.get();
    }

    /**
     * Get the current export progress between 0 and 1.
     */

    @SuppressWarnings("unused")
    public float getExportProgress() {
        // Derived from the level progress; reset to its start value after each finished export.
        return levelProgress.getProgressF();
    }
}
