package ly.img.android.pesdk.backend.views;

import android.content.Context;
import android.util.AttributeSet;

import ly.img.android.pesdk.backend.model.state.EditorShowState;

/**
 * The editor's preview. While attached it is the current preview display of its StateHandler;
 * it follows its activity's pause, resume and shutdown.
 */
public class EditorPreview extends GlGround {

    public EditorPreview(Context context) {
        super(context);
    }

    public EditorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching takes over from any preview display set before.
        getShowState().setCurrentPreviewDisplay(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view stops being the preview display. Work held while paused stays held.
        stopBeingPreviewDisplay();
    }

    /**
     * Holds GL work queued from now on.
     */
    public void onPause() {
        setPaused(true);
    }

    /**
     * Hands the held GL work on and lets new work run.
     */
    public void onResume() {
        setPaused(false);
    }

    /**
     * Drops the held GL work and stops being the preview display.
     */
    public void onShutdown() {
        // Held work is dropped first, so a later resume has nothing left to hand on.
        dropHeldWork();
        stopBeingPreviewDisplay();
    }

    private void stopBeingPreviewDisplay() {
        EditorShowState showState = getShowState();
        // Clears only while this view is still the display, so a preview attached later keeps its
        // place.
        if (showState.getCurrentPreviewDisplay() == this) {
            showState.setCurrentPreviewDisplay(null);
        }
    }

    private EditorShowState getShowState() {
        // Looked up on each call rather than kept.
        return stateHandler.getStateModel(EditorShowState.class);
    }
}
