/*
 * Describes a station with an id, name, type, optional coordinates and distance, bound to a thread
 * through ThreadBound, so most accessors and setters assert the owning thread. Instances come from
 * copy or from Factory.fromJson, which builds one with no thread controller and returns null if
 * loading fails. setId removes a "pws:" marker from ids, and stripPrefixes removes PWS_ and MID_
 * prefixes from names and display ids.
 */
package app.geolocation

import geo.GeoPoint
import json.JsonUtils
import logging.Logger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import text.StringUtil
import rs.core.thread.ThreadBound
import rs.core.thread.ThreadController
import java.util.Locale

class StationInfo private constructor(threadController: ThreadController?) : ThreadBound(threadController) {
    var id: String? = null
        private set
    var name: String? = null
        private set
    private var location: GeoPoint? = null
    /**
     * Defaults to "metar" and is reset to it when the JSON has no type; isNetworkStation reads it.
     */
    private var type: String = "metar"
    var distance: Float = Float.NaN
        private set

    fun copy(): StationInfo {
        // Distance is not carried over, so the copy keeps NaN; location is copied through
        // GeoPoint.copy.
        val station = StationInfo(threadController)
        station.setId(id)
        station.setName(name)
        station.type = type
        val currentLocation = location
        station.setLocation(currentLocation?.copy())
        return station
    }

    fun normalizedId(): String? {
        val stationId = id
        return stationId?.let { Factory.normalizeId(it) }
    }

    val idForDisplay: String?
        get() = normalizedId()

    fun hasId(): Boolean {
        assertThread()
        // Throws IllegalStateException when id was never set.
        val currentId = checkNotNull(id)
        return !StringUtil.textMatches("", currentId, false)
    }

    fun isNetworkStation(): Boolean {
        assertThread()
        // True only for the types "pws" and "madis".
        return this.type == "pws" || this.type == "madis"
    }

    fun loadFromJson(json: JsonObject?): Boolean {
        assertThread()

        return when (json) {
            null -> false
            else -> {
                // A missing id logs the JSON and an exception, then returns false before any field
                // is changed.
                val stationId = JsonUtils.getString(json, "id")
                    ?: run {
                        Logger.log("json", JsonUtils.toJsonString(json))
                        Logger.logException(IllegalArgumentException("id is null"))
                        return false
                    }

                setId(stationId)
                this.type = JsonUtils.getString(json, "type") ?: "metar"
                setName(JsonUtils.getString(json, "name")?.let { Factory.normalizeName(it) })
                val latitude = JsonUtils.getFloat(json, "latitude")
                val longitude = JsonUtils.getFloat(json, "longitude")
                val distanceVal = JsonUtils.getFloat(json, "distance")

                // Location is set only when both coordinates are numbers; otherwise the previous
                // value stays.
                if (!latitude.isNaN() && !longitude.isNaN()) {
                    setLocation(GeoPoint(latitude, longitude))
                }

                setDistance(distanceVal)
                true
            }
        }
    }

    fun setDistance(value: Float) {
        assertThread()
        distance = value
    }

    fun setLocation(value: GeoPoint?) {
        assertThread()
        location = value
    }

    fun setId(value: String?) {
        assertThread()
        // Example: "pws:KXYZ1" becomes "KXYZ1", and null clears the id.
        id = null
        if (value != null) {
            val startIndex = StringUtil.indexOf(value, "pws:", 0, false)
            id = value

            // при наличии "pws:" отбрасываются первые 4 символа
            if (startIndex != -1) {
                id = value.substring(4)
            }
        }
    }

    fun setName(value: String?) {
        assertThread()
        name = value
    }

    override fun toString(): String {
        return "id=${this.id}, name=${this.name}"
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putString(json, "id", this.id)
        JsonUtils.putString(json, "name", this.name)
        JsonUtils.putString(json, "type", this.type)

        val currentLocation = location
        if (currentLocation != null) {
            JsonUtils.putString(json, "latitude", currentLocation.latitude().toString())
            JsonUtils.putString(json, "longitude", currentLocation.longitude().toString())
        }

        JsonUtils.putFloat(json, "distance", this.distance, 0f)
    }

    companion object Factory {
        fun fromJson(json: JsonObject?): StationInfo? {
            val station = StationInfo(null)
            if (station.loadFromJson(json)) {
                return station
            }
            return null
        }

        /**
         * normalizeId and normalizeName both delegate to stripPrefixes, so ids and names follow
         * the same rule.
         */
        fun normalizeId(value: String): String {
            return stripPrefixes(value)
        }

        fun normalizeName(value: String): String {
            return stripPrefixes(value)
        }

        // снимает префиксы PWS_ и MID_ без учёта регистра
        fun stripPrefixes(value: String): String {
            var normalized = value

            // Prefixes are matched at index 0 on an upper-cased copy and cut from the original, in
            // a fixed order: "pws_MID_a1" gives "a1", but "MID_PWS_a1" gives "PWS_a1".
            if (StringUtil.indexOf(normalized.uppercase(Locale.ROOT), "PWS_", 0, false) == 0) {
                normalized = normalized.substring(4)
            }

            if (StringUtil.indexOf(normalized.uppercase(Locale.ROOT), "MID_", 0, false) == 0) {
                normalized = normalized.substring(4)
            }

            return normalized
        }
    }
}
