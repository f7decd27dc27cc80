/*
 * Draws one texture as a quad centred in the image's visible fit rect on the GL worker thread,
 * clipped by a scissor to that rect within the requested region. glSetup creates the scissor,
 * shape, texture and shader program. onDrawLayer loads the texture on its first call and builds
 * the quad's corners. It then turns one copy of those corners into texture coordinates and another
 * into vertex coordinates, and draws them. The layer ignores touches and clicks and is not
 * relative to the crop. It sets willDrawUi to false, so render() posts no UI invalidation.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.support.annotation.AnyThread
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread

import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerShape
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

@SuppressLint("ViewConstructor")
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    private val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    /**
     * Texture coordinates of the four quad corners in triangle-strip order, covering the whole
     * texture.
     */
    private val texturePosData = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private val layerPosData = FloatArray(8)
    private val backgroundTexturePosData = FloatArray(8)

    private val imageRect = Rect()
    private val imageRectF = RectF()

    init {
        willDrawUi = false
    }

    /**
     * Builds a MultiRect with MultiRect.generateCenteredRect from a 512 by 512 source size and the
     * context's width and height, then moves its centre onto the context's centre; the caller owns
     * the result and must recycle it, as onDrawLayer does.
     */
    @AnyThread
    fun getTextureDestinationRect(contextRect: RectF): MultiRect {
        val textureDestinationBounds = MultiRect.generateCenteredRect(
                MultiRect.obtain(),
                512.0, 512.0,
                contextRect.width().toDouble(), contextRect.height().toDouble(), false
        ).setCenter(contextRect.centerX().toDouble(), contextRect.centerY().toDouble())

        return textureDestinationBounds
    }


    private lateinit var scissor: GlClearScissor
    private lateinit var layerShape: GlLayerShape
    private lateinit var texture: GlImageTexture
    private lateinit var programLayerDraw: GlProgramShapeDraw

    override fun glSetup(): Boolean {
        scissor = GlClearScissor()
        layerShape = GlLayerShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false)
        texture = GlImageTexture()
        texture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        programLayerDraw = GlProgramShapeDraw()

        return true
    }

    private var isTextureInitialized: Boolean = false

    @WorkerThread
    override fun onDrawLayer(requested: Requested) {
        // The texture gets its bitmap only on the first draw; the flag stays true afterwards.
        if (!isTextureInitialized) {
            loadTexture()
        }
        val visibleRegion: MultiRect = transformSettings.obtainFitRect(requested.transformation)

        val region = requested.region

        scissor.set(visibleRegion, region).enable()

        val textureDestinationBounds: MultiRect = getTextureDestinationRect(visibleRegion)

        textureDestinationBounds.getEdges(backgroundTexturePosData)

        // The corners are already copied into the array, so both rects can be recycled here.
        textureDestinationBounds.recycle()
        visibleRegion.recycle()

        val trans: Transformation = Transformation.obtain()
        trans.mapPoints(backgroundTexturePosData)
        trans.recycle()

        // Normalization below rewrites each array in place, so one copy of the same corners is
        // kept for vertex positions while the other becomes background texture coordinates.
        System.arraycopy(backgroundTexturePosData, 0, layerPosData, 0, backgroundTexturePosData.size)


        GlShape.normalizeToTextureCords(backgroundTexturePosData, requested.region)
        GlShape.normalizeToVertexCords(layerPosData, requested.region)

        layerShape.updateVerticesData(layerPosData, texturePosData, backgroundTexturePosData)

        layerShape.enable(programLayerDraw)
        programLayerDraw.setUniformImage(texture)
        // Four strip vertices give two triangles forming the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        layerShape.disable()
        scissor.disable()
    }

    override fun render() {
        super.render()
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
    }
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

    override fun isRelativeToCrop(): Boolean = false


    @WorkerThread
    private fun loadTexture() {
        val targetRect = MultiRect.obtain(0, 0, 512, 512)
        val bitmap = PESDK.checkFitting(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), targetRect, 0f, 0f)
        targetRect.recycle()
        texture.setBitmap(bitmap)
        isTextureInitialized = true
        // Requests a new frame now that the texture has content.
        render()
    }

    /**
     * Keeps both an integer and a float copy of the image rect.
     */
    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        imageRectF.set(rect)
    }
}
