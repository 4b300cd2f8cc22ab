/*
 * A mutable pair: the weather text is null until set, and the status starts at the default from
 * WeatherDefaults.
 */
package app.stationlist

import weather.WeatherDefaults

/** The weather a station's row shows: its text ([weather]) and its status (icon id). */
class GlThreadController {
    var weather: String? = null
    var status: String = WeatherDefaults.defaultStatus()
}
