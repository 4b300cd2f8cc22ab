/*
 * Every reading comes from System.currentTimeMillis and the JVM default TimeZone, read afresh on
 * each call.
 */
package time

import java.util.TimeZone

/** Wall-clock time in ms and its local form, as the device's time zone gives it. */
object StringUtils {
    fun currentTimeMs(): Long = System.currentTimeMillis()

    fun now(): Long = currentTimeMs()

    /** A timestamp of 0 was never set. */
    fun isUnset(timestamp: Long): Boolean = timestamp == 0L

    fun getTimeZone(): TimeZone = TimeZone.getDefault()

    /** The UTC time [utcMs] shifted by the time zone's offset at that time. */
    fun toLocalMs(utcMs: Long): Long = utcMs + getTimeZone().getOffset(utcMs)
}
