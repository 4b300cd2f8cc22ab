package range

/** An int range from [start] to [end]; equal when both ends are equal. */
data class FrameRangeImpl(val start: Int, val end: Int)
