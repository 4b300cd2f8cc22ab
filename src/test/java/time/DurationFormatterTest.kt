/*
 * Checks DurationFormatter's conversions between fractional hours and "hh:mm" text, with a sign
 * for negative values, and between seconds and hours and minutes.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DurationFormatterTest {
    @Test
    fun timeZoneHoursRoundTrip() {
        assertEquals("01:00", DurationFormatter.format(1f))
        // The 0.5 h fraction becomes 30 minutes.
        assertEquals("-05:30", DurationFormatter.format(-5.5f))
        assertEquals(5.75f, DurationFormatter.parse("05:45"))
        assertEquals(-3.5f, DurationFormatter.parse(DurationFormatter.format(-3.5f)))
        assertTrue(DurationFormatter.parse(null).isNaN())
        // Null, or text that is not hh:mm, gives NaN rather than throwing.
        assertTrue(DurationFormatter.parse("1h").isNaN())
    }

    @Test
    fun secondsAreHoursAndMinutes() {
        // 5400 s is 90 minutes.
        assertEquals("01:30", DurationFormatter.format(5400L))
        // Only whole minutes count, so 59 s rounds down to "00:00".
        assertEquals("00:00", DurationFormatter.format(59L))
    }
}
