package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Base of the editor's layers: bound to a StateHandler, redrawn through the current preview display.
 */
abstract class LayerBase(stateHandler: StateHandler) {

    /**
     * Looked up once, when the layer is built; every later call uses this instance.
     */
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /**
     * Whether this layer draws on the preview display, which [postInvalidateUi] then redraws.
     */
    var willDrawUi = true

    /**
     * Invalidates the current preview display, if any, on the main thread.
     */
    fun postInvalidateUi() {
        // The volatile display is read once by the safe call; with no display nothing happens.
        showState.currentPreviewDisplay?.postInvalidate()
    }

    /**
     * Hooks for subclasses; the base does nothing on either.
     */
    protected open fun onActivated() {}

    protected open fun onDeactivated() {}

    abstract fun onMotionEvent(event: TransformedMotionEvent)

    abstract fun doRespondOnClick(event: TransformedMotionEvent): Boolean

    abstract fun isRelativeToCrop(): Boolean

    abstract fun setImageRect(rect: Rect)
}
