/*
 * Exports the edited image as a JPEG. If either output side is under 64 px, one bitmap is
 * compressed straight to the file; otherwise the crop is rendered tile by tile and each tile goes
 * through native code that writes into the same file. `startExport` must run first: it works out
 * the crop rect, output size, sampling, tile grid and step count, and for tiled export writes the
 * header natively. `processChunk` is then called with steps counted from 0. `finishingExport`
 * closes the stream, writes the end marker for tiled output and writes EXIF.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val transformSettings: TransformSettings by lazy { stateHandlerResolve() }
    private val saveSettings: SaveSettings by lazy { stateHandlerResolve() }
    private val progressState: ProgressState by lazy { stateHandlerResolve() }
    private val showState: EditorShowState by lazy { stateHandlerResolve() }
    private val loadSettings: LoadSettings by lazy { stateHandlerResolve() }

    private val prepareTexture by SetupInit { createPrepareTexture() }
    private val previewChunkRect by SetupInit { createPreviewChunkRect() }
    private val previewTexture by SetupInit { createPreviewTexture() }
    private val colorShiftGlProgram by SetupInit { createColorShiftGlProgram() }
    private val shapeDraw by SetupInit { createShapeDraw() }
    private val exportPath by SetupInit { saveSettings.generateOutputFilePath() }

    private lateinit var cropRect: MultiRect
    private lateinit var outputFile: File
    private var outputStream: FileOutputStream? = null

    private var exportQuality: Int = 0
    private var exportWidth: Int = 0
    private var exportHeight: Int = 0

    private var chunkWidth = 0
    private var chunkHeight = 0
    private var chunksPerLine = 0
    private var chunksLineCount = 0

    /**
     * Source pixels per output pixel. With a fixed-size aspect, a crop 4000 wide exported at 2000
     * gives 2.0; otherwise it is 1.
     */
    private var sampling = 1f

    private var stepCount: Int = 0
    private var exportInOneChunk: Boolean = false

    override fun startExport() {
        // Reading the companion's lazy value loads the native library once, before `writeHeader`
        // or any other external call.
        lazyLoadNativeLib

        cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())


        // Memory budget for one tile is a fifth of the free memory reported by `MemoryUtility`.
        val maxChunkMemory = MemoryUtility.maxFreeMemory / 5
        // A maxTextureSize of 4096 gives floor(sqrt(4096*4096/2)) = 2896, halved to 1448.
        val maxSafeChunkSize =
            floor(sqrt(GlTexture.maxTextureSize * GlTexture.maxTextureSize / 2.0)) / 2

        outputFile = File(exportPath)
        outputStream = FileOutputStream(outputFile)

        exportQuality = saveSettings.jpegQuality
        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
            sampling = cropRect.width.roundToInt() / exportWidth.toFloat()
        } else {
            exportWidth = cropRect.width.roundToInt()
            exportHeight = cropRect.height.roundToInt()
            sampling = 1f
        }

        // A single chunk is used when either output side is below 64 px.
        exportInOneChunk = !(exportWidth >= 64 && exportHeight >= 64)
        if (exportInOneChunk) {
            chunksLineCount = 1
            chunksPerLine = 1
            chunkWidth = exportWidth
            chunkHeight = exportHeight
        } else {
            // Tiles per row come from the width divided by the safe tile size, rounded up and then
            // passed through butMin(3).
            chunksPerLine = ceil(exportWidth / maxSafeChunkSize).toInt().butMin(3)
            // Rows of tiles come from the full image byte size at 4 bytes per pixel over the
            // memory budget. 6000x4000 gives 96,000,000 bytes, and with a 20,000,000 budget that
            // is ceil(4.8) = 5.
            chunksLineCount = ceil(
                exportWidth * exportHeight * 4L / maxChunkMemory.toDouble()
            ).toInt().butMin(3)

            // Example: 4000 rows over 5 tile rows gives 800.
            chunkHeight = ceil(exportHeight / chunksLineCount.toFloat()).toInt()
            if (exportWidth % 8 == 0) {
                chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()
                // Round the chunk height up to a multiple of 8
                chunkHeight += (8 - chunkHeight % 8) % 8
            } else {
                // The tile width matches the other branch; only the height rounding differs. 800 %
                // 64 = 32, so the height becomes 832.
                chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()
                // Round the chunk height up to a multiple of 64
                chunkHeight += (64 - chunkHeight % 64) % 64

                if (chunkHeight > maxSafeChunkSize) {
                    chunkHeight -= 64
                }
            }
        }

        // Total number of `processChunk` calls; each step is one tile.
        stepCount = chunksLineCount * chunksPerLine

        if (!exportInOneChunk) {
            // The header receives the full output size and the tile size, so each tile is later
            // written against this grid.
            writeHeader(exportPath, exportWidth, exportHeight, chunkWidth, chunkHeight, exportQuality)
        }
    }

    /**
     * Maps a step to a tile in crop coordinates, row by row. With 3 tiles per row, step 4 is
     * column 1, row 1. With chunkWidth 1000 and sampling 2, that tile's left edge is cropRect.left
     * + 2000. The caller must recycle the returned rect.
     */
    private fun obtainChunkSource(iterationStep: Int): MultiRect {
        val y = iterationStep / chunksPerLine
        val x = iterationStep % chunksPerLine

        val cW = chunkWidth * sampling
        val cH = chunkHeight * sampling

        val left = cropRect.left + x * cW
        val top = cropRect.top + y * cH
        val right = left + cW
        val bottom = top + cH

        return MultiRect.obtain(left, top, right, bottom)
    }

    override fun startChunkBench() {
    }

    private fun isLastBufferInLine(iterationStep: Int): Boolean {
        return iterationStep % chunksPerLine == chunksPerLine - 1
    }

    override fun processChunk(iterationStep: Int): Boolean {
        val chunkSource = obtainChunkSource(iterationStep)
        // The tile is requested with the same sampling, so a scaled-up source rect yields an
        // output-sized tile.
        val sourceTexture = requestTile(chunkSource, sampling)

        // Prepare draw code
        chunkSource.flipVertical()
        // The rect is flipped vertically before use as the preview shape. It is recycled right
        // after because setShape only needs its values.
        previewChunkRect.setShape(chunkSource, null, cropRect)
        chunkSource.recycle()

        // Single-chunk path: the file is written with its own stream from this one step, and true
        // ends the loop after step 0.
        if (exportInOneChunk) {
            val jpegFile = File(exportPath)
            FileOutputStream(jpegFile).use {
                prepareTexture.copyFrom(sourceTexture, exportWidth, exportHeight)
                val bitmap = prepareTexture.copyToBitmap()
                bitmap.compress(Bitmap.CompressFormat.JPEG, exportQuality, it)
            }
            return true
        }
        // Draw code
        // 1. Convert the chunk to YUV in swapped order
        prepareTexture.changeSize(chunkHeight, chunkWidth)

        // Errors are only printed. stopRecord in finally always ends the recording, even if
        // drawing fails.
        try {
            prepareTexture.startRecord(true)
            colorShiftGlProgram.use()
            colorShiftGlProgram.setUniformImage(sourceTexture)
            colorShiftGlProgram.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            prepareTexture.stopRecord()
        }

        // 2. Draw Preview texture
        previewTexture.changeSize(showState.stageWidth, showState.stageHeight)

        // Draws the tile at its place on the stage-sized preview texture, so the editor shows
        // progress as tiles finish.
        try {
            previewTexture.startRecord(false)
            previewChunkRect.enable(shapeDraw)
            shapeDraw.setUniformImage(sourceTexture)
            previewChunkRect.draw()
            previewChunkRect.disable()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            previewTexture.stopRecord()
        }
        // Preview code
        progressState.setExportProgress(0, stepCount, iterationStep + 1)
        updatePreviewTexture(previewTexture)


        // Rebinds prepareTexture's framebuffer and viewport, so the native read below runs with
        // the swapped-size tile current rather than the preview.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferId)
        prepareTexture.glViewport.enable(prepareTexture.textureWidth, prepareTexture.textureHeight)

        // Sync point
        GLES20.glFinish()
        // The glFinish above blocks until all queued drawing is done, so the native routine does
        // not see a half-rendered tile.
        readChunkInSwappedOrder()
        EGLLogWrapper.readGlError()

        // Cleanup code
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Unbinding the framebuffer before disabling the viewport returns GL to the default target
        // for the next step.
        prepareTexture.glViewport.disable()

        // Inform save operation whether all chunks are done
        return iterationStep >= stepCount - 1
    }


    override fun interruptChunkBench() {
    }

    /**
     * Closes the stream opened in startExport. writeEOF runs only when writeHeader ran. Then EXIF
     * from the load source is written to the output with orientation set to 1.
     */
    override fun finishingExport() {
        outputStream?.close()
        if (!exportInOneChunk) {
            writeEOF()
        }

        val exifMode = saveSettings.exifMode
        exifMode.setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())
        exifMode.writeExif(loadSettings.source, exportPath)
    }

    private external fun writeHeader(
        filePath: String,
        width: Int,
        height: Int,
        chunkSizeX: Int,
        chunkSizeY: Int,
        quality: Int
    )

    private external fun readChunkInSwappedOrder()

    private external fun writeEOF()

    companion object {
        // Held in the companion so the native library loads at most once per process, however many
        // savers are created.
        private val lazyLoadNativeLib by lazy {
            loadNativeLib()
        }
    }
}
