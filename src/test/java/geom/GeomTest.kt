/*
 * Checks the geometry and easing helpers against answers worked out by hand. Vec2 arithmetic
 * returns new vectors and leaves its operands as they were. Segment reports where two segments
 * cross as a fraction along the first one. HalfFloatEncoder packs a float into 16 bits, and
 * EaseUtil maps an input onto a 0..1 ramp. Each test builds its own inputs, so the tests share no
 * state.
 */
package geom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Vector maths, half-float encoding and easing ramps. */
class GeomTest {
    /**
     * Absolute tolerance for results that pass through square roots or trigonometry, such as
     * length 5 from sqrt(9 + 16); the list checks above compare exactly.
     */
    private val eps = 1e-5f

    @Test
    fun vec2Arithmetic() {
        val a = Vec2(3f, 4f)
        val b = Vec2(1f, -2f)
        assertEquals(listOf(4f, 2f), (a + b).data.toList())
        assertEquals(listOf(2f, 6f), a.sub(b).data.toList())
        assertEquals(listOf(6f, 8f), a.scale(2f).data.toList())
        // multiply works per component: (3 × 1, 4 × -2) = (3, -8).
        assertEquals(listOf(3f, -8f), a.multiply(b).data.toList())
        // The operands are not changed.
        assertEquals(listOf(3f, 4f), a.data.toList())
        assertEquals(5f, a.length(), eps)
        val n = a.normalize()
        assertEquals(0.6f, n.x, eps)
        assertEquals(0.8f, n.y, eps)
        // The angle is in degrees, and a positive angle turns (1, 0) to (0, 1).
        val r = Vec2(1f, 0f).rotate(90f)
        assertEquals(0f, r.x, eps)
        assertEquals(1f, r.y, eps)
        // The output is random, so it is sampled 20 times; every sample must lie within radius 10.
        repeat(20) { assert(Vec2.random(10f).length() <= 10f + eps) }
    }

    @Test
    fun segmentCrossing() {
        val move = Segment(Vec2(0f, 0f), Vec2(10f, 0f))
        val wall = Segment(Vec2(4f, -1f), Vec2(4f, 1f))
        // move runs along x from 0 to 10 and the wall stands at x = 4, so the crossing lies 4 / 10
        // = 0.4 of the way along move.
        assertEquals(0.4f, move.intersectionParam(wall)!!, eps)
        // A parallel segment at y = 1 never meets move, so the result is null rather than a
        // parameter.
        assertNull(move.intersectionParam(Segment(Vec2(0f, 1f), Vec2(5f, 1f))))
        // A negative extension shortens the segment: the 10-long move becomes 5 long, and point()
        // then reads x = 5.
        move.extend(-5f)
        assertEquals(5f, move.point().x, eps)
    }

    @Test
    fun halfFloatEncoding() {
        fun bits(f: Float) = HalfFloatEncoder.encode(f).toInt() and 0xffff
        assertEquals(0x0000, bits(0f))
        assertEquals(0x3c00, bits(1f))
        assertEquals(0xc000, bits(-2f))
        // 1/3 is 1.333… × 2^-2, which gives biased exponent 13. The mantissa is 0.333 × 1024 =
        // 341.3, rounded to 341 = 0x155, so the bits are 0x3400 | 0x155.
        assertEquals(0x3555, bits(1f / 3f))
        // 65504 is the largest finite binary16 value. 1e6 overflows to infinity, 0x7c00, rather
        // than clamping to it.
        assertEquals(0x7bff, bits(65504f))
        assertEquals(0x7c00, bits(1e6f))
        // 2^-24 is the smallest subnormal, so only the lowest bit is set.
        assertEquals(0x0001, bits(5.9604645e-8f))
        // 1 + 2^-11 lies exactly halfway between 0x3c00 and 0x3c01.
        assertEquals(0x3c00, bits(1.0004883f)) // a tie rounds to the even mantissa
    }

    @Test
    fun easingEndpoints() {
        assertEquals(0f, EaseUtil.smoothStep(0f), eps)
        assertEquals(1f, EaseUtil.smoothStep(1f), eps)
        // The midpoint maps to 0.5, so the curve is symmetric.
        assertEquals(0.5f, EaseUtil.smoothStep(0.5f), eps)
        assertEquals(0f, EaseUtil.ramp(-1f, 0f, 2f), eps)
        // ramp is linear and clamped between its bounds: (0.5 - 0) / (2 - 0) = 0.25, and inputs
        // outside 0..2 give 0 or 1.
        assertEquals(0.25f, EaseUtil.ramp(0.5f, 0f, 2f), eps)
        assertEquals(1f, EaseUtil.ramp(3f, 0f, 2f), eps)
        // A falling ramp: full below 0.5, none beyond 0.65.
        assertEquals(1f, EaseUtil.falloff(0.4f, 0.65f, 0.5f), eps)
        assertEquals(0f, EaseUtil.falloff(0.7f, 0.65f, 0.5f), eps)
        // pulse is 0 at its start and peaks at 1 halfway, at 1.5.
        assertEquals(0f, EaseUtil.pulse(1f, 2f, 1f), eps)
        assertEquals(1f, EaseUtil.pulse(1f, 2f, 1.5f), eps)
        // This equals the area under the segment: (4 + 0) / 2 × width 1 = 2.
        assertEquals(2f, EaseUtil.segmentArea(Vec2(0f, 4f), Vec2(1f, 0f)), eps)
    }
}
