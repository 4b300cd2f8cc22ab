/*
 * Reads the system clock in ms and tests a timestamp for the unset zero.
 */
package app.time

/** Wall-clock timestamps in ms. */
object TimeUtil {
    fun now(): Long = System.currentTimeMillis()

    /** A timestamp of 0 was never set. */
    fun isUnset(timestamp: Long): Boolean = timestamp == 0L
}
