package nav

/** Linear interpolation of a value between two anchors. */
object Interpolator {
    /** [outMin] at [inMin] to [outMax] at [inMax], linear in between and held beyond the ends. */
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float) =
        Interpolation.map(value, inMin, inMax, outMin, outMax)
}
