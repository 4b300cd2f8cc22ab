/*
 * Maps a value linearly between ranges after clamping: 5 in 0..10 onto 100..200 gives 150, and 20
 * gives 200.
 */
package nav

/** Linear mapping between ranges. */
object Interpolation {
    /** [value] mapped from [inMin]..[inMax] onto [outMin]..[outMax], clamped to that range. */
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + (outMax - outMin) * t
    }
}
