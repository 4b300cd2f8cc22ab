package weather

import thunder.BoltEventsDispatcher

/**
 * The weather a landscape shows: the wind, in m/s, positive when it blows to the right; the sky
 * now ([current]); the rain, 0 when dry to 1 in a downpour; a thunderstorm, during which
 * [boltEventsDispatcher] strikes bolts.
 */
class WeatherModel {
    var wind = 0f

    val current = Current()

    /** How intense the weather is, NaN when not known; the smoke of the fires follows it. */
    val intensity = WeatherValue(Float.NaN)

    var rain = 0f

    var thunderstorm = false
        set(value) {
            field = value
            if (value) boltEventsDispatcher.start() else boltEventsDispatcher.stop()
        }

    val boltEventsDispatcher = BoltEventsDispatcher()

    /** Whether the weather keeps people indoors: during a thunderstorm. */
    fun isLocked(): Boolean = thunderstorm

    /** The weather now. */
    class Current {
        val sky = Sky()
    }

    /** The sky: its [clouds], "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast". */
    class Sky {
        val clouds = WeatherValue("clear")
    }
}
