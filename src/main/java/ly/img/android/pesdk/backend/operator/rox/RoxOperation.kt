package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * One step of the render chain. Made by reflection through its no-argument constructor, then bound
 * by [RoxOperator] to a StateHandler and to the operation before it.
 */
abstract class RoxOperation {

    /**
     * Set by bindTo. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var stateHandler: StateHandler
        private set

    private var previous: RoxOperation? = null

    /**
     * RoxOperator calls this once per operation, before any doOperation.
     */
    internal fun bindTo(stateHandler: StateHandler, previous: RoxOperation?) {
        this.stateHandler = stateHandler
        // Null marks the first operation of the chain.
        this.previous = previous
    }

    /**
     * The texture of the operation before this one, or null when this is the first.
     */
    protected fun requestSourceTexture(requested: Requested): GlTexture? = previous?.doOperation(requested)

    /**
     * Gives this operation's texture for the requested region.
     */
    abstract fun doOperation(requested: Requested): GlTexture?
}
