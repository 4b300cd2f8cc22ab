/*
 * Pins down DirectionUtil's integer direction codes, using the mapping in the class comment. It
 * checks the helpers that flip a code, turn it into a sign, an index or a name, or derive it from
 * a horizontal delta. Several helpers are checked under each of their names.
 */
package nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The facing rules the scripts rely on: 1 is left, 2 right, 3 up, 4 down. */
class DirectionUtilTest {
    @Test
    fun flipAndOpposite() {
        assertEquals(2, DirectionUtil.flip(1))
        assertEquals(1, DirectionUtil.flip(2))
        assertEquals(4, DirectionUtil.opposite(3))
        // 0 flips to 1, the same result that 2 gives.
        assertEquals(1, DirectionUtil.flip(0))
        assertEquals(1, DirectionUtil.opposite(DirectionUtil.opposite(1)))
    }

    @Test
    fun signs() {
        // Left gives -1, right gives 1 and 0 gives 0.
        assertEquals(-1, DirectionUtil.sign(1))
        assertEquals(1, DirectionUtil.toSign(2))
        assertEquals(0, DirectionUtil.getSign(0))
        // A negative value maps to left (1) and a positive one to right (2).
        assertEquals(1, DirectionUtil.fromIndex(-1))
        assertEquals(2, DirectionUtil.directionFor(1))
    }

    @Test
    fun fromDelta() {
        assertEquals(1, DirectionUtil.fromDeltaX(-0.5f))
        assertEquals(2, DirectionUtil.fromX(3f))
        // A zero delta counts as right.
        assertEquals(2, DirectionUtil.fromX(0f))
    }

    @Test
    fun verticalAndIndex() {
        assertTrue(DirectionUtil.isVertical(3))
        assertTrue(DirectionUtil.isValid(4))
        // isValid accepts the vertical code 4 but rejects the horizontal code 2.
        assertFalse(DirectionUtil.isValid(2))
        // Offsets are stored as (approach from the left, facing 2; from the right, facing 1).
        assertEquals(1, DirectionUtil.toIndex(2))
        assertEquals(2, DirectionUtil.toIndex(1))
        assertEquals("left", DirectionUtil.toName(1))
    }
}
