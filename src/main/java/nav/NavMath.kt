package nav

/** Maths for walking decisions. */
object NavMath {
    /** [value] mapped from [inMin]..[inMax] onto [outMin]..[outMax], clamped to that range. */
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float) =
        Interpolation.map(value, inMin, inMax, outMin, outMax)

    /** -1, 0 or 1 by the sign of [value]. */
    fun signOf(value: Float): Int = if (value > 0f) 1 else if (value < 0f) -1 else 0
}
