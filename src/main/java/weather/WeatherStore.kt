/*
 * Records whether a stage's weather store was disposed and picks a sky icon id from a weather
 * model.
 */
package weather

/** The weather a stage shows. */
class WeatherStore {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }

    /** The status (icon id) of [model]'s sky: its clouds, "_night" added by night when the sky is clear or fair. */
    fun resolveStatus(model: WeatherModel, night: Boolean): String {
        val clouds = model.current.sky.clouds.value
        // For example, "clear" gives "clear_night" at night, while "overcast" stays "overcast" by
        // day and by night.
        return if (night && (clouds == "clear" || clouds == "fair")) clouds + "_night" else clouds
    }
}
