/*
 * Base for GL layers that may draw a background texture under their own content. On its first
 * call, glDrawLayer runs every SetupInit block and then glSetup. It runs that setup again whenever
 * the dummy GlObject reports a release or rebound. It then draws the background over the full
 * viewport when canvas mode 16 is set and a texture is given, and hands over to the subclass's
 * onDrawLayer.
 */
package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import android.support.annotation.CallSuper
import android.support.annotation.WorkerThread

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /**
     * Dummy GL object; its release or rebound marks this layer for a new setup.
     */
    private var glContextDestroyDetectionDummy: GlObject? = null

    private var fullStage: GlShape? = null
    private var shapeDraw: GlProgramShapeDraw? = null

    private var needSetup: Boolean = true

    abstract fun needBackdrop(): Boolean

    @WorkerThread
    fun glDrawLayer(requested: Requested, backgroundTexture: GlTexture?) {
        if (needSetup) {
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needSetup = true
                }
            }

            // Setup blocks run before glSetup so subclass setup code can read their values.
            for (it in setupBlocks) {
                it.init()
            }

            glSetup()
            needSetup = false
        }



        if (showState.hasCanvasMode(16) && backgroundTexture != null) {
            fullStage!!.enable(shapeDraw!!)
            shapeDraw!!.setUniformImage(backgroundTexture)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            fullStage!!.disable()
        }

        onDrawLayer(requested, backgroundTexture)
    }

    protected abstract fun onDrawLayer(requested: Requested, backgroundTexture: GlTexture?)

    /**
     * Subclass overrides must call this, since fullStage and shapeDraw are created only here and
     * glDrawLayer dereferences them with !!.
     */
    @CallSuper
    override fun glSetup(): Boolean {
        fullStage = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true)
        shapeDraw = GlProgramShapeDraw()
        return true
    }

}
