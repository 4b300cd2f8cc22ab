/*
 * Checks that NameHashes gives one fixed hash per name through each of its lookup functions. It
 * also checks the helpers that build numbered and mirrored animation names.
 */
package names

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class NameHashesTest {
    @Test
    fun hashIsFixedForAName() {
        // The same text hashes to the same value on every run, under every name of the lookup.
        assertEquals(3535235, NameHashes.hash("snow"))
        // The name is built at run time, so the hash depends on the text and not on the string
        // instance.
        assertEquals(NameHashes.hash(StringBuilder("sn").append("ow").toString()), NameHashes.hashOf("snow"))
        assertEquals(NameHashes.getHash("chicken"), NameHash.of("chicken"))
    }

    @Test
    fun namesAreFormatted() {
        // format pads single digits to two places: 1 becomes "01", while 12 is unchanged.
        assertEquals("lightening_01", "lightening_" + NameHashes.format(1))
        assertEquals("12", NameHashes.format(12))
        // generate(prefix, count, start) makes 3 names numbered from 2, without padding.
        assertArrayEquals(arrayOf("idle_2", "idle_3", "idle_4"), NameHashes.generator.generate("idle_", 3, 2))
        // mirror swaps left and right inside the path.
        assertEquals("tracks/hand/hand_carry_right_to_left", NameHashes.mirror("tracks/hand/hand_carry_left_to_right"))
    }
}
