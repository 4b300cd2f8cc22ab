package util

import java.util.TimeZone

/** The clock, the device time zone, and timestamps kept as strings (0 means unset). */
object StringUtils {
    /** Milliseconds since the epoch. */
    fun now(): Long = System.currentTimeMillis()

    fun getTimeZone(): TimeZone = TimeZone.getDefault()

    fun longToString(value: Long): String = value.toString()

    /** The number in [text], or 0 when it is missing or not a number. */
    fun parseLong(text: String?): Long = text?.toLongOrNull() ?: 0L
}
