/*
 * Holds the weather a landscape shows and the rules derived from it. readJson overwrites every
 * field from one server object. Setting thunderstorm starts or stops the bolt dispatcher, and
 * thunderstorm and rain decide whether people may go out, stay out or swim. state() gives a
 * snapshot for change detection. Current and Sky hold the temperature and clouds as WeatherValues.
 */
package weather

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import thunder.BoltEventsDispatcher

/**
 * The weather a landscape shows: the wind, in m/s, positive when it blows to the right; the sky
 * and temperature now ([current]); the rain, 0 when dry to 1 in a downpour; a thunderstorm, during
 * which [boltEventsDispatcher] strikes bolts. [readJson] takes the server's weather, [meta] tells
 * when it was observed.
 */
class WeatherModel {
    var wind = 0f

    val current = Current()

    /** How intense the weather is, NaN when not known; the smoke of the fires follows it. */
    val intensity = WeatherValue(Float.NaN)

    var rain = 0f

    /**
     * The setter runs on every assignment, even one with the same value, so the dispatcher gets
     * start or stop each time.
     */
    var thunderstorm = false
        set(value) {
            field = value
            if (value) boltEventsDispatcher.start() else boltEventsDispatcher.stop()
        }

    /**
     * Declared after [thunderstorm], which works because an initial value bypasses the setter; the
     * first setter call comes after construction.
     */
    val boltEventsDispatcher = BoltEventsDispatcher()

    /** Whether the weather keeps people indoors: during a thunderstorm. */
    fun isLocked(): Boolean = thunderstorm

    /** Whether people may go out: [isLocked] does not hold. */
    val isReady: Boolean
        get() = !isLocked()

    /** Dry and calm: fine for sitting out, painting or mowing. */
    fun isSuitable(): Boolean = isReady && rain == 0f

    /**
     * Same as [isSuitable].
     */
    fun isIdle(): Boolean = isSuitable()

    /** Whether the weather has turned, so those out go home: it is no longer [isSuitable]. */
    fun shouldStop(): Boolean = !isSuitable()

    /**
     * Same as [isSuitable].
     */
    val isEnabled: Boolean
        get() = isSuitable()

    /** Warm enough to swim: 20 °C or more, and dry. */
    fun canSwim(): Boolean = isSuitable() && current.temperature.value >= 20f

    val meta = Meta()

    /**
     * Reads the server's weather: `{"updateTime": ms, "temperature": °C, "sky": {"clouds": ...},
     * "wind": m/s, "rain": 0..1, "thunderstorm": true}`; what it lacks is calm and dry.
     */
    fun readJson(json: JsonObject) {
        // A missing updateTime leaves 0.
        meta.updateTime = JsonUtils.getLong(json, "updateTime", 0L)
        current.temperature.value = JsonUtils.getFloat(json, "temperature")
        // A missing sky object or clouds field gives "clear".
        current.sky.clouds.value = JsonUtils.getString(JsonUtils.getObject(json, "sky"), "clouds") ?: "clear"
        // A NaN from getFloat becomes 0, so missing wind means calm and missing rain means dry.
        wind = JsonUtils.getFloat(json, "wind").takeUnless { it.isNaN() } ?: 0f
        rain = JsonUtils.getFloat(json, "rain").takeUnless { it.isNaN() } ?: 0f
        // This assignment goes through the setter, so reading JSON starts or stops the bolts.
        thunderstorm = JsonUtils.getBoolean(json, "thunderstorm", false)
    }

    /** What the landscape shows of the weather, to tell when it changed. */
    fun state(): List<Any> = listOf(wind, rain, thunderstorm, current.sky.clouds.value, current.temperature.value)

    /** About the weather: when it was observed, ms since the epoch, 0 when not known. */
    class Meta {
        // 0 until readJson finds an updateTime.
        var updateTime = 0L
    }

    /** The weather now. */
    class Current {
        /**
         * One Sky for the model's lifetime; [clouds] reads the same value.
         */
        val sky = Sky()

        /** The temperature in °C, NaN when not known. */
        val temperature = WeatherValue(Float.NaN)

        /** The sky's clouds. */
        val clouds: WeatherValue<String>
            get() = sky.clouds
    }

    /** The sky: its [clouds], "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast". */
    class Sky {
        /**
         * Starts as "clear", the same value readJson uses when clouds are missing.
         */
        val clouds = WeatherValue("clear")
    }

    /** Whether it rains: [rain] above 0. */
    fun isWet(): Boolean = rain > 0f
}
