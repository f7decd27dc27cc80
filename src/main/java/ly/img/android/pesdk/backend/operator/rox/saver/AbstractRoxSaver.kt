package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramColorShift
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import kotlin.reflect.KProperty

/**
 * Writes the export, driven chunk by chunk by [RoxSaveOperation]: [startExport] once, then
 * [startChunkBench], [processChunk] and [interruptChunkBench] per pass until a chunk reports the
 * last, then [finishingExport].
 */
abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) {

    /**
     * Read through the operation each time, so it is usable only after the operation is bound.
     */
    val stateHandler: StateHandler
        get() = saveOperation.stateHandler

    /**
     * Filled as subclass properties are built, in declaration order. setup runs the blocks in that
     * same order.
     */
    private val setupBlocks = mutableListOf<SetupInit<*>>()

    abstract fun startExport()

    abstract fun startChunkBench()

    /**
     * Handles chunk number [iterationStep] and returns true when it was the last one.
     */
    abstract fun processChunk(iterationStep: Int): Boolean

    abstract fun interruptChunkBench()

    abstract fun finishingExport()

    /**
     * Reified, so subclasses only name the target type, as in a lazy property.
     */
    inline fun <reified T : StateObservable<*>> stateHandlerResolve(): T =
        stateHandler.getStateModel(T::class.java)

    /**
     * A value made in the GL context by [setup], before the first step of the export.
     */
    protected inner class SetupInit<T : Any>(private val initializer: () -> T) {
        private var value: T? = null

        init {
            // Registers during the owner's construction, so setup sees every declared block.
            setupBlocks.add(this)
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("${property.name} is read before the saver's setup")

        internal fun init() {
            // Each setup call makes a new value and replaces the old one.
            value = initializer()
        }
    }

    /**
     * Makes the values of all [SetupInit] blocks.
     */
    internal fun setup() {
        for (block in setupBlocks) {
            block.init()
        }
    }

    /**
     * The export's source texture for a region of the image at a sampling.
     */
    protected fun requestTile(rect: MultiRect, sampling: Float): GlTexture? = saveOperation.requestTile(rect, sampling)

    /**
     * Sets what the save operation shows while exporting.
     */
    protected fun updatePreviewTexture(texture: GlTexture) {
        saveOperation.previewTexture = texture
    }

    protected fun createPrepareTexture() = GlFrameBufferTexture()

    protected fun createPreviewChunkRect() = GlRect()

    protected fun createPreviewTexture() = GlFrameBufferTexture()

    protected fun createColorShiftGlProgram() = GlProgramColorShift()

    protected fun createShapeDraw() = GlProgramShapeDraw()

    companion object {
        /**
         * Loads the native JPEG encoder.
         */
        @JvmStatic
        fun loadNativeLib() = System.loadLibrary("imgly_jpeg")
    }
}
