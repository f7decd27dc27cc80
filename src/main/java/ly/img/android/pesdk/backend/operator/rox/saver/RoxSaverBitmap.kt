/*
 * Exports the whole image in one chunk. startExport takes the fit rect of the image
 * transformation. processChunk renders the source over that rect at sampling 1 into a frame
 * buffer, shows the buffer as the preview, copies it to a bitmap and compresses it into the output
 * file. finishingExport frees the rect and, for JPEG only, writes EXIF with orientation set to 1.
 * The state models are resolved lazily from the StateHandler on first use.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * Saves the whole export in one chunk through the system encoder ([Bitmap.compress]), as JPEG
 * or PNG ([format] is a [SaveSettings.FORMAT]).
 */
class RoxSaverBitmap(saveOperation: RoxSaveOperation, private val format: Int) : AbstractRoxSaver(saveOperation) {

    private val transformSettings: TransformSettings by lazy { stateHandlerResolve() }
    private val saveSettings: SaveSettings by lazy { stateHandlerResolve() }
    private val progressState: ProgressState by lazy { stateHandlerResolve() }
    private val loadSettings: LoadSettings by lazy { stateHandlerResolve() }

    /**
     * Made by setup in the GL context before startExport; reading it earlier throws.
     */
    private val outputTexture by SetupInit { createPrepareTexture() }

    private lateinit var exportRect: MultiRect

    override fun startExport() {
        val transformation = transformSettings.obtainImageTransformation()
        exportRect = transformSettings.obtainFitRect(transformation)
        transformation.recycle()
    }

    override fun startChunkBench() {
    }

    override fun processChunk(iterationStep: Int): Boolean {
        val tile = requestTile(exportRect, 1f)
        // The size is the export rect rounded to whole pixels, e.g. 1999.6 by 1000.4 gives 2000 by
        // 1000.
        outputTexture.copyFrom(tile, exportRect.width.roundToInt(), exportRect.height.roundToInt())
        updatePreviewTexture(outputTexture)
        val bitmap = outputTexture.copyToBitmap()
        FileOutputStream(saveSettings.generateOutputFilePath()).use {
            if (format == SaveSettings.FORMAT.PNG) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, saveSettings.jpegQuality, it)
            }
        }
        // Reports level 0 as one step of one done, and returns true so the save operation ends the
        // export after this first chunk.
        progressState.setExportProgress(0, 1, 1)
        return true
    }

    override fun interruptChunkBench() {
    }

    override fun finishingExport() {
        exportRect.recycle()
        if (format == SaveSettings.FORMAT.JPEG) {
            val exifMode = saveSettings.exifMode
            exifMode.setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())
            exifMode.writeExif(loadSettings.source, saveSettings.generateOutputFilePath())
        }
    }
}
