package color

/**
 * Colour transforms: 8 floats, the red, green, blue and alpha multipliers, then the four offsets.
 * A colour c becomes c * multiplier + offset.
 */
object ColorTransformUtils {
    /** The identity transform. */
    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** [first] applied, then [second], into [out] (a new array when null); [out] may be either. */
    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray, out: FloatArray? = null): FloatArray {
        val result = out ?: FloatArray(8)
        for (i in 0 until 4) {
            val multiplier = first[i] * second[i]
            val offset = first[i + 4] * second[i] + second[i + 4]
            result[i] = multiplier
            result[i + 4] = offset
        }
        return result
    }
}
