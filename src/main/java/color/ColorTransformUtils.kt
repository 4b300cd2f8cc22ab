/*
 * Builds and combines 8-float colour transforms. Factories make new arrays, setters edit an array
 * in place, and concat chains two transforms by composing their c*m+o steps. brightness and
 * applyBrightness build a second transform and chain it through concat, so the order of arguments
 * decides which step runs first.
 */
package color

import geom.ColorTransform
import kotlin.math.abs
import kotlin.math.max

/**
 * Colour transforms: 8 floats, the red, green, blue and alpha multipliers, then the four offsets.
 * A colour c (channels in 0..1) becomes c * multiplier + offset.
 */
object ColorTransformUtils {
    /** A transform that keeps the colour and multiplies alpha by [alpha]: 0 hides, 1 shows. */
    @JvmStatic
    @JvmOverloads
    fun create(alpha: Float = 1f): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /** Same as [create]. */
    @JvmStatic
    fun createTransform(alpha: Float): FloatArray = create(alpha)

    /** Same as [create]. */
    @JvmStatic
    fun alphaTransform(alpha: Float): FloatArray = create(alpha)

    /** A transform whose colour multipliers are [rgb] (0xRRGGBB). */
    @JvmStatic
    fun fromColor(rgb: Int): FloatArray = create().also { setColor(it, rgb) }

    /** [first] applied, then [second], into [out] (a new array when null); [out] may be either. */
    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray, out: FloatArray? = null): FloatArray {
        val result = out ?: FloatArray(8)
        for (i in 0 until 4) {
            val multiplier = first[i] * second[i]
            // Composing (c*m1 + o1)*m2 + o2 gives multiplier m1*m2 and offset o1*m2 + o2. For
            // example, m1 0.5, o1 0.2, m2 2 and o2 0.1 give multiplier 1 and offset 0.5. Each pass
            // reads indices i and i + 4 of both inputs before writing only those two, so out may
            // be either input.
            val offset = first[i + 4] * second[i] + second[i + 4]
            result[i] = multiplier
            result[i + 4] = offset
        }
        return result
    }

    /** [src] copied into [dst], a new array when not given. */
    @JvmStatic
    fun copy(src: FloatArray, dst: FloatArray = FloatArray(8)): FloatArray = src.copyInto(dst)

    /**
     * Moves the red, green and blue multipliers from 1 toward [rgb] (0xRRGGBB) by [amount] and
     * clears their offsets; at amount 1 the colour is multiplied by [rgb]. Alpha is kept.
     */
    @JvmStatic
    fun setTint(transform: FloatArray, rgb: Int, amount: Float) {
        for (i in 0 until 3) {
            // Shifts of 16, 8 and 0 pick red, green and blue. For 0xFF8000 at amount 0.5, red
            // stays 1, green (128/255) becomes about 0.75, and blue (0) becomes 0.5.
            val channel = (rgb shr (16 - 8 * i) and 0xff) / 255f
            transform[i] = 1f + (channel - 1f) * amount
            transform[i + 4] = 0f
        }
    }

    /** The colour multipliers set to [rgb] (0xRRGGBB) and their offsets cleared; alpha is kept. */
    @JvmStatic
    fun setColor(transform: FloatArray, rgb: Int) = setTint(transform, rgb, 1f)

    /** As [setColor], with the alpha multiplier set to [alpha]. */
    @JvmStatic
    fun setColor(transform: FloatArray, rgb: Int, alpha: Float) {
        setColor(transform, rgb)
        transform[3] = alpha
    }

    /** A new transform: [transform], then every channel, offsets included, scaled by [color]. */
    @JvmStatic
    fun multiply(transform: FloatArray, color: ColorTransform): FloatArray =
        concat(transform, floatArrayOf(color.r, color.g, color.b, color.a, 0f, 0f, 0f, 0f))

    /** A new transform between [a] (at 0) and [b] (at 1), by [ratio]. */
    @JvmStatic
    fun mix(a: FloatArray, b: FloatArray, ratio: Float): FloatArray =
        FloatArray(8) { a[it] + (b[it] - a[it]) * ratio }

    /**
     * Brightness in -1..1: 0 keeps the colour, 1 makes it white and -1 black, linearly between.
     * Alpha is kept.
     */
    @JvmStatic
    fun brightness(value: Float): FloatArray {
        val result = create()
        for (i in 0 until 3) {
            // A value of 0.5 gives multiplier 0.5 and offset 0.5, so black becomes mid grey and
            // white stays white. A value of -0.5 gives 0.5 and 0, which halves every channel.
            result[i] = 1f - abs(value)
            result[i + 4] = max(value, 0f)
        }
        return result
    }

    /**
     * [transform] combined with [brightness] into [out]: the brightness is applied after the
     * transform, or before it when [brightnessFirst].
     */
    @JvmStatic
    fun applyBrightness(transform: FloatArray, brightness: Float, brightnessFirst: Boolean, out: FloatArray) {
        val b = brightness(brightness)
        // concat is not commutative: when brightness comes first, the transform's multipliers also
        // scale the brightness offset.
        if (brightnessFirst) concat(b, transform, out) else concat(transform, b, out)
    }
}
