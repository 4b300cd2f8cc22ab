/*
 * Both format overloads reduce their input to whole minutes and share one "HH:MM" writer; parse
 * reads the hours form back.
 */
package time

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Durations as "HH:MM" with a leading "-" when negative: a time zone offset in hours (1.5f is
 * "01:30", -5f is "-05:00") or a span in seconds (5400 is "01:30").
 */
object DurationFormatter {
    private val pattern = Regex("(-?)(\\d+):(\\d{2})")

    /** The hours in "HH:MM" or "-HH:MM", or NaN for null or any other text. */
    fun parse(text: String?): Float {
        // Minutes must be exactly two digits and hours at least one, so "1:5" or "01:30:00" give
        // NaN.
        val m = pattern.matchEntire(text ?: return Float.NaN) ?: return Float.NaN
        val hours = m.groupValues[2].toInt() + m.groupValues[3].toInt() / 60f
        return if (m.groupValues[1] == "-") -hours else hours
    }

    /**
     * Rounds to the nearest minute: 1.5 becomes 90 minutes, "01:30". A NaN hours value makes
     * roundToInt throw.
     */
    fun format(hours: Float): String = formatMinutes((hours * 60).roundToInt().toLong())

    /**
     * Leftover seconds are dropped toward zero: 5459 gives 90 minutes, "01:30", and -59 gives
     * "00:00".
     */
    fun format(seconds: Long): String = formatMinutes(seconds / 60)

    private fun formatMinutes(minutes: Long): String {
        val m = abs(minutes)
        return (if (minutes < 0) "-" else "") + (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
    }
}
