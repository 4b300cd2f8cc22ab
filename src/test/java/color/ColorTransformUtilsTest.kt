/*
 * Checks ColorTransformUtils and the related top-level functions on colour transforms held as
 * eight floats: the red, green, blue and alpha multipliers, then their four offsets.
 */
package color

import geom.ColorTransform
import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** The colour transform rules callers depend on. */
class ColorTransformUtilsTest {
    private val eps = 1e-5f

    @Test
    fun concatAppliesFirstThenSecond() {
        val first = floatArrayOf(0.5f, 1f, 1f, 1f, 0.2f, 0f, 0f, 0f)
        val second = floatArrayOf(2f, 1f, 1f, 0.5f, 0.1f, 0f, 0f, 0f)
        // Red: (c * 0.5 + 0.2) * 2 + 0.1 = c + 0.5.
        val expected = floatArrayOf(1f, 1f, 1f, 0.5f, 0.5f, 0f, 0f, 0f)
        assertArrayEquals(expected, ColorTransformUtils.concat(first, second), eps)
        // The top-level form writes into its first argument.
        concat(first, second)
        assertArrayEquals(expected, first, eps)
    }

    @Test
    fun tintColourAndAlpha() {
        val t = floatArrayOf(1f, 1f, 1f, 0.5f, 0.3f, 0.3f, 0.3f, 0.1f)
        ColorTransformUtils.setTint(t, 0x00FF80, 0.5f)
        // Tint sets each colour multiplier to 1 - 0.5 * (255 - channel) / 255 and clears the
        // colour offsets. Red 0 gives 0.5, green 255 gives 1 and blue 128 gives the value shown,
        // while the alpha multiplier and alpha offset stay as they were.
        assertArrayEquals(floatArrayOf(0.5f, 1f, 1f - 0.5f * 127f / 255f, 0.5f, 0f, 0f, 0f, 0.1f), t, eps)
        ColorTransforms.setColor(t, 0x000000, 1f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 0.1f), t, eps)
        // create sets only the alpha multiplier, here to 0.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f), ColorTransformUtils.create(0f), eps)
        val faded = ColorTransformUtils.multiply(floatArrayOf(1f, 1f, 1f, 1f, 0.2f, 0f, 0f, 0f), ColorTransform(1f, 1f, 1f, 0.5f))
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0.5f, 0.2f, 0f, 0f, 0f), faded, eps)
    }

    @Test
    fun brightness() {
        // Brightness 0.75 sets the colour multipliers to 0.25 and the offsets to 0.75; brightness
        // -1 gives multipliers and offsets of 0, which is black.
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 0.25f, 1f, 0.75f, 0.75f, 0.75f, 0f), ColorTransformUtils.brightness(0.75f), eps)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f), ColorTransformUtils.brightness(-1f), eps)
        // Applied after the base transform: a darkened lamp at brightness 1 turns white.
        val out = FloatArray(8)
        ColorTransformUtils.applyBrightness(floatArrayOf(0.2f, 0.2f, 0.2f, 0.8f, 0f, 0f, 0f, 0f), 1f, false, out)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 0.8f, 1f, 1f, 1f, 0f), out, eps)
    }
}
