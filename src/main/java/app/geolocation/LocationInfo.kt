/*
 * Wraps the server's record of a place together with the app's own extras: the chosen landscape,
 * the radar flag and an optional parent city. id, name, region and station are all read through
 * requireCity. They therefore throw while no record is set, as after LocationInfo(null) until
 * readJson succeeds. readJson and writeJson mirror each other on the same three keys, and parse
 * builds an entry from stored text.
 */
package app.geolocation

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import logging.Logger
import rs.core.thread.ThreadController

/**
 * A place the app knows, as [LocationCache] keeps it: the server's record of it
 * ([requireCity]), the landscape chosen for it, whether the server has a radar for it, and the
 * place that is its city when it lies in one. Stored as
 * `{"landscape": ..., "radar": ..., "server": {the record}}`.
 */
class LocationInfo(private var server: LocationInfo2?) {
    private var city: LocationInfo? = null
    private var radar = false

    /** The id of the landscape chosen for this place, or its path for a local one. */
    var landscape: String? = null

    val id: String
        get() = requireCity().getId()

    val name: String
        get() = requireCity().getName()

    /** The name, with its city's when it lies in one. */
    fun displayName(): String {
        // With no city, or with a city that is this place itself, the result is the bare name.
        // Place A in city B gives "A, B".
        val city = city ?: return name
        return if (city.id == id) name else "$name, ${city.name}"
    }

    /** The server's record of this place. */
    fun requireCity(): LocationInfo2 = checkNotNull(server) { "server info missing" }

    fun setCity(city: LocationInfo) {
        this.city = city
    }

    fun getStationInfo(): StationInfo? = requireCity().getStation()

    /** The provider id of the server's record for [requestId] ("current", "forecast"). */
    fun getString(requestId: String): String? = requireCity().getProviderId(requestId)

    fun hasRadar(): Boolean = radar

    /** The country the place lies in: the first id of its path. */
    fun getRegionId(): String = requireCity().getPath().substringBefore('/')

    fun apply() = requireCity().apply()

    fun copy(): LocationInfo {
        // A new record is made and filled from this one by copyFrom. The city is the same object,
        // not a copy.
        val copy = LocationInfo(server?.let { LocationInfo2().apply { copyFrom(it) } })
        copy.city = city
        copy.radar = radar
        copy.landscape = landscape
        return copy
    }

    /** Gives the record, and its station, to the thread of [controller] (to none when null). */
    fun setThreadController(controller: ThreadController?) {
        server?.threadController = controller
    }

    /** Reads an entry; false when it holds no record, or one without coordinates. */
    fun readJson(json: JsonElement?): Boolean {
        val jo = json as? JsonObject ?: return false
        val record = LocationInfo2()
        // The new record is kept only once it has parsed, so a failed read leaves this entry's
        // record, landscape and radar as they were.
        if (!record.parseWithStation(JsonUtils.getObject(jo, "server") ?: return false)) return false
        server = record
        landscape = JsonUtils.getString(jo, "landscape")
        radar = JsonUtils.getBoolean(jo, "radar", false)
        return true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "landscape", landscape)
        JsonUtils.putBoolean(map, "radar", radar, false)
        val record = LinkedHashMap<String, JsonElement>()
        // Throws when no record is set, so only entries that were read or built with a record can
        // be written.
        requireCity().writeJson(record)
        JsonUtils.putObject(map, "server", JsonObject(record))
    }

    companion object {
        /** The entry stored as [text], bound to no thread; null when it can't be read. */
        fun parse(text: String): LocationInfo? {
            val info = LocationInfo(null)
            val read = try {
                info.readJson(JsonUtils.parse(text))
            } catch (e: Exception) {
                Logger.logException(e)
                false
            }
            if (!read) return null
            info.setThreadController(null)
            return info
        }
    }

    fun setLandscapeId(id: String?) {
        landscape = id
    }
}
