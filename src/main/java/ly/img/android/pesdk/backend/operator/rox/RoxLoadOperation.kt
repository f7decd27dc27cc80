/*
 * First step of the render chain, so it never asks for a source texture. It fills one lazily made,
 * reused GL image texture from the LoadState image source, decoded over the requested region
 * rounded out to whole pixels.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Rect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import kotlin.math.max

/**
 * First operation of the chain: decodes the requested region of the source image.
 */
class RoxLoadOperation : RoxOperation() {

    private val texture by lazy { GlImageTexture() }

    override fun doOperation(requested: Requested): GlTexture? {
        val imageSource = stateHandler.getStateModel(LoadState::class.java).imageSource
        val region = Rect()
        requested.region.roundOut(region)
        // Sampling is cut to an int and kept at least 1, so 2.7 decodes at 2 and 0.5 at 1.
        texture.setBitmap(imageSource.getBitmap(region, max(1, requested.sampling.toInt())))
        return texture
    }
}
