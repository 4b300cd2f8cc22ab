/*
 * Formats the current temperature of a weather model as whole-degree text, in Celsius or converted
 * to Fahrenheit.
 */
package weather

import kotlin.math.roundToInt

/** The text of a weather: its temperature, in °C or [fahrenheit]; null when not known. */
object WeatherParser {
    fun parse(model: WeatherModel, fahrenheit: Boolean): String? {
        val celsius = model.current.temperature.value
        // roundToInt throws on NaN, so an unknown temperature has to return before any rounding.
        if (celsius.isNaN()) return null
        // For example, 20.4 gives "20°C", or 20.4 × 9 / 5 + 32 = 68.72, shown as "69°F".
        return if (fahrenheit) "${(celsius * 9 / 5 + 32).roundToInt()}°F" else "${celsius.roundToInt()}°C"
    }
}
