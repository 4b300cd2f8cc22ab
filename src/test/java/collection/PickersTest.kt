/*
 * Checks the random pickers: RandomPicker's weighted choice, Playlist's choice that skips zero
 * weights, and RandomIndex's draws that avoid recent indices.
 */
package collection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class PickersTest {
    @Test
    fun weightedPickFollowsWeights() {
        // A fixed seed makes the counts come out the same on every run.
        val picker = RandomPicker(Random(7))
        val items = arrayOf(3f to "a", 1f to "b", 0f to "never")
        val counts = (1..10_000).groupingBy { picker.pick(items) }.eachCount()
        // Weights 3, 1 and 0 give shares of 3/4 and 1/4, which is 7500 and 2500 of 10,000 picks,
        // each within 300.
        assertEquals(7500.0, counts.getValue("a").toDouble(), 300.0)
        assertEquals(2500.0, counts.getValue("b").toDouble(), 300.0)
        assertNull(counts["never"])
        assertNull(picker.pick(arrayOf<Pair<Float, String>>()))
    }

    @Test
    fun playlistNeverPicksZeroWeightAndPicksNullWhenEmpty() {
        val list = Playlist(arrayOf(0f to 1, 1f to 2, 0f to 3))
        repeat(200) { assertEquals(2, list.pick()) }
        assertNull(Playlist<String>().pick())
    }

    @Test
    fun randomIndexDoesNotRepeatRecentIndices() {
        val index = RandomIndex(2)
        // A memory of 2 means each draw differs from the two before it, which is checked below for
        // every draw from the third on.
        val drawn = List(1000) { index.next(5) }
        assertTrue(drawn.all { it in 0 until 5 })
        assertEquals(5, drawn.toSet().size)
        for (i in 2 until drawn.size) {
            assertNotEquals(drawn[i - 1], drawn[i])
            assertNotEquals(drawn[i - 2], drawn[i])
        }
        // With two indices only the last one can be avoided, so they alternate.
        val two = RandomIndex(2)
        val first = two.next(2)
        assertEquals(listOf(1 - first, first, 1 - first), List(3) { two.next(2) })
    }
}
