package motion

import kotlin.math.tanh

/** Soft limiting of values. */
object Smoothing {
    /**
     * [value] bent smoothly towards ±[limit]: nearly unchanged when small, approaching the limit
     * as it grows, e.g. a sway of 8 with limit 3 gives about 2.97.
     */
    fun approach(value: Float, limit: Float): Float = limit * tanh(value / limit)
}
