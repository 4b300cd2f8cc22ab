package range

/** Int clamps. */
object Ints {
    /** [value], or [min] when it is smaller. */
    fun atLeast(value: Int, min: Int): Int = maxOf(value, min)
}
