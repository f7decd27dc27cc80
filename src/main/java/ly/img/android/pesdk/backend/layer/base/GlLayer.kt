/*
 * Base for GL layers without a background texture, using the same setup scheme as GlBackdropLayer.
 * glDrawLayer runs every SetupInit block and then glSetup on its first call. It repeats that setup
 * after the dummy GlObject reports a release or rebound, before calling onDrawLayer. Activation
 * and deactivation each request a render.
 */
package ly.img.android.pesdk.backend.layer.base

import android.support.annotation.WorkerThread

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * This Layer class will not render any thing
 *
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    private var needSetup: Boolean = true
    /**
     * True once setup has run and no release or rebound has been reported since.
     */
    val isSetupDone: Boolean
        get() = !needSetup

    /**
     * Dummy GL object; its release or rebound marks this layer for a new setup.
     */
    private var glContextDestroyDetectionDummy: GlObject? = null


    public override fun onActivated() {
        super.onActivated()
        render()
    }

    public override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    @WorkerThread
    fun glDrawLayer(requested: Requested) {
        if (needSetup) {
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needSetup = true
                    // A rebound is also passed on to the layer itself, before the next draw
                    // repeats setup.
                    this@GlLayer.onRebound()
                }
            }

            for (it in setupBlocks) {
                it.init()
            }

            glSetup()
            needSetup = false
        }
        onDrawLayer(requested)
    }

    /**
     * Will be called on Rebound
     */
    open fun onRebound() {}

    @WorkerThread
    protected abstract fun onDrawLayer(requested: Requested)


    /**
     * Drops the reference to the dummy object when the layer is finalized.
     */
    protected fun finalize() {
        glContextDestroyDetectionDummy = null
    }

}
