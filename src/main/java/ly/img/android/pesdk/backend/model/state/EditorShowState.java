package ly.img.android.pesdk.backend.model.state;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.backend.views.GlGround;

/**
 * The state of the preview: its stage, its display and its canvas mode.
 */
public class EditorShowState extends ImglyState {

    @ImglyEvents
    public static final class Event {
        private static final String CLASS = "EditorShowState.";
        public static final String PREVIEW_SIZE = CLASS + "PREVIEW_SIZE";
        public static final String PREVIEW_DIRTY = CLASS + "PREVIEW_DIRTY";
    }

    private final Rect stage = new Rect();
    /**
     * Volatile so a display set on one thread is seen by layers posting from another.
     */
    private volatile GlGround currentPreviewDisplay = null;
    private int canvasMode = 0;

    /**
     * Sets the stage, the area of the preview the image is shown in.
     */
    public void setPreviewSize(int left, int top, int width, int height) {
        synchronized (stage) {
            // Stored as edges: width and height are turned into right and bottom.
            stage.set(left, top, left + width, top + height);
        }
        // Dispatched after the lock is released.
        dispatchEvent(Event.PREVIEW_SIZE);
    }

    public int getStageWidth() {
        return stage.width();
    }

    public int getStageHeight() {
        return stage.height();
    }

    public GlGround getCurrentPreviewDisplay() {
        return currentPreviewDisplay;
    }

    public void setCurrentPreviewDisplay(GlGround currentPreviewDisplay) {
        this.currentPreviewDisplay = currentPreviewDisplay;
    }

    /**
     * @return a new transformation that fits the source image into the stage, centred (identity
     * without a source or a stage); the caller recycles it
     */
    public Transformation obtainWorldTransformation() {
        Transformation transformation = Transformation.obtain();
        ImageSource imageSource = getStateModel(LoadState.class).getImageSource();
        RectF stageRect;
        synchronized (stage) {
            // Copied under the lock so a concurrent setPreviewSize can't change the rect while it
            // is read.
            stageRect = new RectF(stage);
        }
        // Without a sized source, or with an empty stage, the identity is returned. Example:
        // 4000x3000 into a 1000x1000 stage scales by 0.25 to 1000x750, offset 125 down.
        if (imageSource != null && imageSource.getWidth() > 0 && imageSource.getHeight() > 0
                && !stageRect.isEmpty()) {
            transformation.setRectToRect(new RectF(0, 0, imageSource.getWidth(), imageSource.getHeight()),
                    stageRect, Matrix.ScaleToFit.CENTER);
        }
        return transformation;
    }

    public void setCanvasMode(int canvasMode) {
        this.canvasMode = canvasMode;
    }

    /**
     * @return true if every bit of the given mode is set
     */
    public boolean hasCanvasMode(int mode) {
        // Example: with canvasMode 0b110, mode 0b010 gives true and 0b011 gives false. Mode 0
        // always gives false.
        return mode != 0 && (canvasMode & mode) == mode;
    }

    /**
     * Tells that the preview needs redrawing.
     */
    public void callPreviewDirty() {
        dispatchEvent(Event.PREVIEW_DIRTY);
    }
}
