package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Runs a chain of [RoxOperation]s; each pass asks the last one for the whole image.
 */
class RoxOperator(private val stateHandler: StateHandler, val isExport: Boolean) {

    /**
     * Replaced by each setExportOperations call and null until the first one.
     */
    private var lastOperation: RoxOperation? = null

    /**
     * Makes one operation of each class and chains them in the given order.
     */
    fun setExportOperations(classes: Array<Class<out RoxOperation>>) {
        var previous: RoxOperation? = null
        for (operationClass in classes) {
            // Each class needs a no-argument constructor. Reflection errors are not caught here.
            val operation = operationClass.getDeclaredConstructor().newInstance()
            operation.bindTo(stateHandler, previous)
            previous = operation
        }
        // An empty array leaves this null, and render then requests nothing.
        lastOperation = previous
    }

    /**
     * Runs one pass of the chain over the image's fit rect.
     */
    fun render(force: Boolean) {
        val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)
        val imageTransformation = transformSettings.obtainImageTransformation()
        val region = transformSettings.obtainFitRect(imageTransformation)
        imageTransformation.recycle()
        val transformation = Transformation.obtain()
        // One request per pass covers the whole fit rect, at sampling 1 with a freshly obtained
        // transformation.
        lastOperation?.doOperation(Requested(region, transformation, 1f))
        transformation.recycle()
        // Recycled only after doOperation returns, since the operations read them through
        // Requested during the pass.
        region.recycle()
    }
}
