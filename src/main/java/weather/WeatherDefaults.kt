/*
 * Returns one constant string, the same on every call.
 */
package weather

/** What is shown of a weather that is not known. */
object WeatherDefaults {
    fun defaultStatus(): String = "unknown"
}
