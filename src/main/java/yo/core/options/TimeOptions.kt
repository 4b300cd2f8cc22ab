/*
 * Reads and writes the background time straight through OptionsStorage on every access, with no
 * cached copy.
 */
package yo.core.options

/** When the app last went to the background, ms since the epoch; 0 when it is in front. */
object TimeOptions {
    var backgroundTimestamp: Long
        get() = OptionsStorage.getLong("background_timestamp", 0L)
        set(value) = OptionsStorage.setLong("background_timestamp", value)
}
