/*
 * Shared base for GL layers. It coalesces render requests, keeps its own copy of the world
 * transformation, and lets subclasses declare values that are built during GL setup. Each
 * SetupInit registers itself in setupBlocks when constructed. The glDrawLayer methods of
 * subclasses call init() on every block before glSetup.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

import kotlin.reflect.KProperty

/**
 * This Layer class will not render any thing
 *
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /**
     * Updated in place by onWorldTransformationChanged, which copies the new transformation into
     * it and recycles the obtained one.
     */
    protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

    /** True if there is no preview display set. If this is true the SDK is in headless mode. */
    protected val isHeadlessRenderer by lazy { showState.currentPreviewDisplay == null }

    /**
     * While idle, one call invalidates the UI if willDrawUi is set, marks the preview dirty and
     * posts postIdle to the main thread. Calls made before postIdle runs only set
     * hasBusyRedrawRequest. For example, three calls in a row give one immediate render and one
     * more when postIdle runs.
     */
    @AnyThread
    open fun render() {
        if (renderIdle) {
            renderIdle = false
            if (willDrawUi) {
                postInvalidateUi()
            }
            showState.callPreviewDirty()
            ThreadUtils.postToMainThread(postIdle)
        } else {
            hasBusyRedrawRequest = true
        }
    }

    @MainThread
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        val transformation = showState.obtainWorldTransformation()
        imageToScreenUITransformation.set(transformation)
        transformation.recycle()
    }


    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) = Unit

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    @WorkerThread
    abstract fun glSetup(): Boolean

    object UNINITIALIZED_VALUE

    val resources: Resources get() = PESDK.getAppResource()

    /**
     * Volatile because render may be called from any thread while postIdle runs on the main
     * thread.
     */
    @Volatile
    private var renderIdle: Boolean = true
    @Volatile
    private var hasBusyRedrawRequest = false
    private val postIdle = object : ThreadUtils.MainThreadRunnable {
        override fun run() {
            renderIdle = true
            if (hasBusyRedrawRequest) {
                hasBusyRedrawRequest = false
                render()
            }
        }
    }

    protected val setupBlocks: MutableList<SetupInit<*>> = mutableListOf()

    /**
     * Usable as a property delegate. init() reruns the initializer, so each new GL setup replaces
     * the value, and value is only meaningful after the first init().
     */
    protected inner class SetupInit<T : Any> constructor(internal var initializer: () -> T) {
        private var _value: Any? = UNINITIALIZED_VALUE

        val value: T
            get() {
                @Suppress("UNCHECKED_CAST")
                return _value as T
            }

        init {
            setupBlocks.add(this)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return this.value
        }

        override fun toString(): String {
            return value.toString()
        }

        fun init() {
            _value = initializer.invoke()
        }
    }

}
