/*
 * Keeps the last long-swipe time in OptionsStorage, read and written on every access; it is 0
 * before any is stored.
 */
package yo.core.options

/** What the user did when: the last long swipe through the day's time, ms since the epoch. */
object UsageOptions {
    var lastLongTimeSwipeMs: Long
        get() = OptionsStorage.getLong("last_long_time_swipe", 0L)
        set(value) = OptionsStorage.setLong("last_long_time_swipe", value)
}
