/*
 * buildUrl sends the coordinates as Double.toString text, so 52.5 becomes "52.5".
 */
package app.stationlist

import app.geolocation.StationInfo
import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import server.ServerUrls

/** The station list's server request and its rows. */
object StationFactory {
    /** The API server's "stations" near a position, answered as `{"station": [...]}`. */
    fun buildUrl(latitude: Double, longitude: Double): String =
        ServerUrls.api("stations", mapOf("lat" to latitude.toString(), "lon" to longitude.toString()))

    /** The row of a station of the answer: its id (as its [StationInfo] has it), name and provider (its type, "metar" when none). */
    fun createItem(json: JsonObject): StationItem {
        val station = StationInfo.fromJson(json)
        // If StationInfo.fromJson yields no station, the id and name fall back to empty text and
        // the row gets no StationInfo. A missing type gives "metar".
        return StationItem(station?.id ?: "", station?.name ?: "", JsonUtils.getString(json, "type") ?: "metar", station)
    }
}
