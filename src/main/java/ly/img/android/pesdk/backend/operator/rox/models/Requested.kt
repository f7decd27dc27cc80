package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * What an operation is asked for: a region of the image, the transformation it is seen through and
 * the sampling (source pixels per output pixel) it is wanted at.
 */
data class Requested(
    val region: MultiRect,
    val transformation: Transformation,
    val sampling: Float
)
