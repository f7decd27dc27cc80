package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverBitmap
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG

/**
 * Last operation of the export chain: each pass writes one chunk through the saver that fits the
 * export format, and the last chunk ends the export.
 */
class RoxSaveOperation : RoxOperation() {

    private var saver: AbstractRoxSaver? = null
    /**
     * Number of the next chunk. 0 starts an export.
     */
    private var step = 0

    /**
     * What the saver shows while it exports, see [AbstractRoxSaver.updatePreviewTexture].
     */
    internal var previewTexture: GlTexture? = null

    override fun doOperation(requested: Requested): GlTexture? {
        // On the first pass of an export, the saver is made and setup fills its SetupInit values.
        // Only then does startExport run, which may read them.
        val current = saver ?: createSaver().also {
            saver = it
            it.setup()
            it.startExport()
        }
        current.startChunkBench()
        // Post-increment, so the first chunk is 0, the next 1, and so on.
        val done = current.processChunk(step++)
        current.interruptChunkBench()
        if (done) {
            current.finishingExport()
            // Cleared so the next pass starts a new export with a fresh saver at chunk 0.
            saver = null
            step = 0
            // ProgressState hears of the finish before SaveSettings does.
            stateHandler.getStateModel(ProgressState::class.java).notifyExportFinish()
            stateHandler.getStateModel(SaveSettings::class.java).notifyExportDone()
        }
        // While a saver preview is set, the chain before this operation is not asked for a
        // texture.
        return previewTexture ?: requestSourceTexture(requested)
    }

    /**
     * The source texture of a region of the image at a sampling, for the saver.
     */
    internal fun requestTile(region: MultiRect, sampling: Float): GlTexture? {
        val transformation = Transformation.obtain()
        // Region and sampling come from the saver. The transformation is a fresh one, recycled
        // after the request.
        val texture = requestSourceTexture(Requested(region, transformation, sampling))
        transformation.recycle()
        return texture
    }

    private fun createSaver(): AbstractRoxSaver {
        val saveSettings = stateHandler.getStateModel(SaveSettings::class.java)
        return when (val format = saveSettings.determinedExportFormat()) {
            // JPEG goes through RoxSaverJPEG only with isAlwaysUseImgLyEncoder. Otherwise it uses
            // the system encoder.
            SaveSettings.FORMAT.JPEG ->
                if (saveSettings.isAlwaysUseImgLyEncoder) RoxSaverJPEG(this) else RoxSaverBitmap(this, format)
            SaveSettings.FORMAT.PNG -> RoxSaverBitmap(this, format)
            else -> throw IllegalStateException(
                "No saver for export format $format: there is no video saver in this module"
            )
        }
    }
}
