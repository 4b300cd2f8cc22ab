package time

/** The clock. */
object DateUtil {
    /** Milliseconds since the epoch. */
    fun now(): Long = System.currentTimeMillis()
}
