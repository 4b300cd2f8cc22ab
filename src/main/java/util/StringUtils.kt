/*
 * parseLong maps null and non-numbers to 0, the same value that means unset.
 */
package util

/** Timestamps kept as strings (0 means unset). */
object StringUtils {
    fun longToString(value: Long): String = value.toString()

    /** The number in [text], or 0 when it is missing or not a number. */
    fun parseLong(text: String?): Long = text?.toLongOrNull() ?: 0L
}
