package color

import yo.lib.mp.gl.landscape.context.LandscapeContext

/** [ColorTransformUtils] under the name some callers use. */
typealias ColorTransforms = ColorTransformUtils

/** The identity colour transform. */
fun createColorTransform(): FloatArray = ColorTransformUtils.create()

/** The colour multipliers of [transform] set to [rgb] (0xRRGGBB), their offsets cleared. */
fun setColor(transform: FloatArray, rgb: Int) = ColorTransformUtils.setColor(transform, rgb)

/** [transform], then [other], written back into [transform]. */
fun concat(transform: FloatArray, other: FloatArray): FloatArray =
    ColorTransformUtils.concat(transform, other, transform)

/** [ct] set to the colour of a thing [distance] meters away in this landscape context. */
fun LandscapeContext.applyDistanceColorTransform(ct: FloatArray, distance: Float) = applyColor(ct, distance, null)
