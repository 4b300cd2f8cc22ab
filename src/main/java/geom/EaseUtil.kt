/*
 * Pure float helpers, mostly built on ramp: the aliases, falloff and pulse all map t through the
 * same clamped linear ramp, and pulse then shapes the result with a sine. The segment helpers and
 * their aliases all share one trapezoid area formula. randomize alone draws random numbers, from
 * kotlin.random.Random's default generator.
 */
package geom

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Easing and ramp maths for animation speeds and fades. A ramp maps t linearly from 0 at `from`
 * to 1 at `to` and clamps it to 0..1; `from` may be larger than `to` for a falling ramp.
 */
object EaseUtil {
    /**
     * For example ramp(5, 0, 10) = 0.5, and ramp(2, 10, 0) = (2 - 10) / (0 - 10) = 0.8. When from
     * equals to, t above gives 1, t below gives 0, and t equal gives NaN, because coerceIn passes
     * NaN through.
     */
    fun ramp(t: Float, from: Float, to: Float): Float = ((t - from) / (to - from)).coerceIn(0f, 1f)

    /**
     * frac, inverseLerp, progress and ease are all the plain clamped ramp; ease adds no curve.
     */
    fun frac(t: Float, from: Float, to: Float) = ramp(t, from, to)

    fun inverseLerp(t: Float, from: Float, to: Float) = ramp(t, from, to)

    fun progress(t: Float, from: Float, to: Float) = ramp(t, from, to)

    fun ease(t: Float, from: Float, to: Float) = ramp(t, from, to)

    /** 1 up to [near], falling to 0 at [far]; e.g. a volume by distance from the view centre. */
    fun falloff(distance: Float, far: Float, near: Float) = ramp(distance, far, near)

    /** A bump over the window [from]..[to]: 0 outside, rising to 1 in the middle and back to 0. */
    fun pulse(from: Float, to: Float, t: Float): Float = sin(PI.toFloat() * ramp(t, from, to))

    /** Hermite smoothstep of t clamped to 0..1: flat at both ends. */
    fun smoothStep(t: Float): Float {
        // Clamping first matters: without it, t = 2 would give 4 * (3 - 4) = -4.
        val x = t.coerceIn(0f, 1f)
        // For example 0.25 gives 0.0625 * 2.5 = 0.15625, and 0.5 gives 0.5; the slope is zero at 0
        // and at 1.
        return x * x * (3f - 2f * x)
    }

    /** The linear blend from [a] (t = 0) to [b] (t = 1). */
    fun interpolate(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * The area under the straight line from [p0] to [p1] (x is time, y speed): the distance
     * covered while the speed changes linearly, e.g. (0, 4) to (1, 0) gives 2.
     */
    fun segmentArea(p0: Vec2, p1: Vec2): Float = (p1.x - p0.x) * (p0.y + p1.y) / 2f

    /**
     * distance, integrate and this two-point interpolate all return the trapezoid area, not a
     * point between p0 and p1; the area is negative when p1.x is less than p0.x.
     */
    fun distance(p0: Vec2, p1: Vec2) = segmentArea(p0, p1)

    fun integrate(p0: Vec2, p1: Vec2) = segmentArea(p0, p1)

    fun interpolate(p0: Vec2, p1: Vec2) = segmentArea(p0, p1)

    /** [value] moved by a random amount within ±[spread], not below [min]. */
    fun randomize(value: Float, spread: Float, min: Float): Float =
        max(min, value + spread * (Random.nextFloat() * 2f - 1f))

    /**
     * For example PI / 2 gives 90.
     */
    fun radToDeg(radians: Float): Float = radians * (180f / PI.toFloat())
}
