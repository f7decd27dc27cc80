/*
 * Copies the source texture into a reused frame buffer at the source's size, then records the
 * watermark layer into that buffer on top of it. With no source texture it returns null and draws
 * nothing.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws its source, then the watermark layer over it.
 */
class RoxWatermarkOperation : RoxOperation() {

    private val frameBuffer by lazy { GlFrameBufferTexture() }
    private val watermarkLayer by lazy { WatermarkGlLayer(stateHandler) }

    override fun doOperation(requested: Requested): GlTexture? {
        val source = requestSourceTexture(requested) ?: return null
        frameBuffer.copyFrom(source, source.textureWidth, source.textureHeight)
        try {
            frameBuffer.startRecord(false)
            watermarkLayer.glDrawLayer(requested)
        } finally {
            frameBuffer.stopRecord()
        }
        return frameBuffer
    }
}
