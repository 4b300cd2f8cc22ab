/*
 * pulse and oscillate return the same wave as wave. At t = 0 the sine is 0, so a depth of 0.5
 * gives 0.75. cycleCountFor floors its input, so -0.5 gives -1.
 */
package util

import kotlin.math.floor
import kotlin.math.sin

/** Small maths helpers for animation: waves for flicker and glow, clamping and cycle counts. */
object MathUtil {
    /**
     * A sine wave on the clock [t] (seconds) at [speed] radians per second that dips from 1 down
     * to 1 - [depth]; e.g. depth 0.5 swings between 0.5 and 1.
     */
    fun wave(t: Float, speed: Float, depth: Float): Float =
        1f - depth * (0.5f + 0.5f * sin(t * speed))

    fun pulse(t: Float, speed: Float, depth: Float) = wave(t, speed, depth)

    fun oscillate(t: Float, speed: Float, depth: Float) = wave(t, speed, depth)

    /** [value] clamped to 0..1. */
    fun normalize(value: Float) = value.coerceIn(0f, 1f)

    /** The whole cycles in [count], rounded down. */
    @JvmStatic
    fun cycleCountFor(count: Float): Float = floor(count)
}
