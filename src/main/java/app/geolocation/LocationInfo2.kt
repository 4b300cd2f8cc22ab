/*
 * Holds one place's record (id, name, path, city, coordinates, elevation, time zone, season map,
 * digest, provider ids, station and landscapes) and converts it to and from JSON maps. parseJson
 * fills the fields from a server object. parseWithStation does the same and also reads the
 * provider ids and the station. writeJson writes everything back under the same keys, and copyFrom
 * clones another instance. Most accessors call assertThread from ThreadedObject, so the object
 * belongs to one thread. setProviderId, setStation and invalidateDigestFlag raise the dirty flag,
 * which apply clears.
 */
package app.geolocation

import geo.GeoPoint

import season.SeasonMap

import json.JsonUtils

import logging.Logger

import time.DurationFormatter

import java.util.ArrayList
import java.util.LinkedHashMap

import json.JsonElements

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.core.severe
import rs.core.thread.ThreadController
import rs.core.thread.ThreadedObject

class LocationInfo2 : ThreadedObject {

    /**
     * _id, _name, _path and _earthPosition are lateinit, so reading them through their getters
     * before parseJson or copyFrom has set them throws UninitializedPropertyAccessException.
     */
    private lateinit var _id: String

    private lateinit var _name: String

    private lateinit var _path: String

    private var city: String? = null

    private var cityDigest: String? = null

    private lateinit var _earthPosition: GeoPoint

    /**
     * Offset as parsed by DurationFormatter; it stays 0 until a parsable e_time_zone is read or
     * setTimeZone is called.
     */
    private var timeZone: Float = 0.toFloat()

    private var seasonMap: SeasonMap? = null

    /**
     * Value of e_digest; invalidateDigestFlag replaces it with the empty string.
     */
    private var digest: String? = null

    /**
     * Raised by setProviderId, setStation and invalidateDigestFlag and reset only by apply;
     * parseJson leaves it alone, while copyFrom and parseWithStation can raise it through
     * setStation.
     */
    private var dirty: Boolean = false

    /**
     * NaN stands for no elevation, and writeJson then omits the key.
     */
    private var elevation: Double = Double.NaN
    private var featureCode: String? = null

    private var currentProviderId: String? = null

    private var forecastProviderId: String? = null

    private var station: StationInfo? = null

    private var landscapes: Array<Landscape>? = null

    /**
     * shortId of the landscape whose geoname id equals this place's id, chosen in parseJson.
     */
    private var currentLandscapeId: String? = null

    /**
     * With an object, parsing happens at once; without one, the lateinit fields stay unset until
     * parseJson or copyFrom runs.
     */
    constructor(jo: JsonObject? = null) {
        if (jo != null) parseJson(jo)
    }

    /**
     * Same as the constructor above, but the controller is passed on to ThreadedObject.
     */
    constructor(jo: JsonObject?, univ: ThreadController) : super(univ) {
        if (jo != null) parseJson(jo)
    }


    /**
     * Doesn't raise the dirty flag.
     */
    fun setTimeZone(tz: Float) {
        assertThread()
        timeZone = tz
    }


    /**
     * Marks pending changes as handled; this is the only place dirty goes back to false.
     */
    fun apply() {
        assertThread()

        this.dirty = false
    }

    /**
     * Empties the digest and flags the record as changed, so a later writeJson stores an empty
     * e_digest.
     */
    fun invalidateDigestFlag() {
        assertThread()

        this.digest = ""
        this.dirty = true
    }

    /**
     * One landscape entry; equals and hashCode use shortId alone, so two entries with the same id
     * but different names or views compare equal.
     */
    class Landscape {

        lateinit var shortId: String
        var name: String? = null
        private var geonameId: String? = null
        var version: Int = 1
        var views: Array<String>? = null

        /**
         * isSelected and isFeatured change only through setSelected and setFeatured, and
         * writeLandscapes doesn't write them.
         */
        var isSelected: Boolean = false
            private set
        var isFeatured: Boolean = false
            private set


        override fun equals(other: Any?): Boolean {
            if (other == null)
                return false
            if (this === other) {
                return true
            }

            val that = other as Landscape

            return shortId == that.shortId
        }

        fun getGeonameId(): String? {
            return geonameId
        }

        fun setGeonameId(geonameId: String?) {
            this.geonameId = geonameId
        }

        fun setFeatured(featured: Boolean) {
            this.isFeatured = featured
        }

        fun setSelected(selected: Boolean) {
            this.isSelected = selected
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }

        /**
         * False when views is null; otherwise true if any view id matches exactly.
         */
        fun hasView(viewId: String): Boolean {
            return views?.firstOrNull { it == viewId } != null
        }
    }

    companion object

    /**
     * Writes {"landscapes": {"l": [...]}} with id, name, geoname_id, v and, when present, views
     * for each entry, the same shape parseLandscapes reads; nothing is written when there are no
     * landscapes.
     */
    private fun writeLandscapes(root: MutableMap<String, JsonElement>) {
        this.assertThread()

        val landscapes = this.getLandscapes() ?: return

        val landscapesJ = LinkedHashMap<String, JsonElement>()
        root["landscapes"] = JsonObject(landscapesJ)

        val list = ArrayList<JsonElement>()
        landscapesJ["l"] = JsonArray(list)
        // An entry that throws while being written is reported and left out, and the remaining
        // entries are still written.
        for (landscape in landscapes) {
            try {
                val landscape_j = LinkedHashMap<String, JsonElement>()
                JsonUtils.putString(landscape_j, "id", landscape.shortId)
                JsonUtils.putString(landscape_j, "name", landscape.name)
                JsonUtils.putString(landscape_j, "geoname_id", landscape.getGeonameId())
                JsonUtils.putInt(landscape_j, "v", landscape.version)

                val views = landscape.views
                if (views != null) {
                    val array = ArrayList<JsonElement>()
                    for (view in views) {
                        array.add(JsonElements.ofString(view))
                    }
                    JsonUtils.putArray(landscape_j, "views", JsonArray(array))
                }

                list.add(JsonObject(landscape_j))
            } catch (e: Exception) {
                Logger.reportError(e)
            }

        }
    }

    /**
     * Returns a new array holding the same Landscape objects, or null for null, so copyFrom's
     * instance gets its own array while sharing the entries.
     */
    private fun invalidateDigest(ls: Array<Landscape>?): Array<Landscape>? {
        if (ls == null) return null
        val result = ls.copyOf()

        for (i in result.indices) {
            result[i] = ls[i]
        }
        return result
    }

    /**
     * Picks the season-map string by hemisphere: latitude 0 and above takes the first string,
     * negative latitudes the second; _earthPosition must already be set, which parseJson does
     * before calling this.
     */
    private fun defaultSeasonMap(): String {
        this.assertThread()

        val debugString: String

        if (getEarthPosition().getLatitude() >= 0) {
            debugString = "03.10 spring/06.01 summer/10.01 autumn/11.05 winter"
        } else {
            debugString = "03.10 autumn/06.01 winter/08.01 spring/11.05 summer"
        }

        return debugString
    }

    /**
     * Reads the "l" node of a landscapes object. A missing node is reported and gives null, and an
     * entry without "id" is reported and skipped, so the result can be shorter than the input or
     * empty.
     */
    private fun parseLandscapes(jo: JsonObject): Array<Landscape>? {
        this.assertThread()

        val lam = JsonUtils.getElement(jo, "l")
        if (lam == null) {
            Logger.reportError(IllegalArgumentException("\"l\" node missing"))
            return null
        }


        // a single landscape may come as an object instead of an array
        val array: JsonArray
        if (lam is JsonArray) {
            array = lam
        } else {
            array = JsonArray(listOf(lam as JsonObject))
        }



        val result = ArrayList<Landscape>();
        for (i in 0..(array.size - 1)) {
            val opt = JsonElements.asObject(array.get(i))

            val landscape = Landscape()
            val shortId = JsonUtils.getString(opt, "id")
            if (shortId == null) {
                Logger.setExtra("locationId", getId())
                Logger.reportError(IllegalStateException("shortId is null"))
                continue
            }
            landscape.shortId = shortId
            landscape.name = JsonUtils.getString(opt, "name")
            landscape.setGeonameId(LocationIdUtils.normalizeId(JsonUtils.getString(opt, "geoname_id")))
            // Version falls back to 1 when "v" is absent, the same as the field's default.
            landscape.version = JsonUtils.getInt(opt, "v", 1)

            val viewsLam = JsonUtils.getArray(opt, "views")
            if (viewsLam != null) {
                // Each view is the content of a JSON primitive; the array starts filled with empty
                // strings and is then overwritten index by index.
                val array = Array<String>(viewsLam.size, init = { i -> "" })
                for (i in array.indices) {
                    array[i] = JsonElements.asPrimitive(viewsLam.get(i)).getContent()
                }

                landscape.views = array
            }

            result.add(landscape)
        }

        return result.toTypedArray()
    }

    /**
     * Unlike most getters here, this one and getCity, requireCity and getElevation don't call
     * assertThread.
     */
    fun getCityDigest(): String? {
        return cityDigest
    }

    fun getCity(): String? {
        return city
    }

    /**
     * Throws IllegalStateException when city is null, including after parseJson dropped it.
     */
    fun requireCity(): String = checkNotNull(city)

    fun getDigest(): String? {
        this.assertThread()

        return digest
    }

    fun getId(): String {
        this.assertThread()

        return _id
    }

    fun getName(): String {
        this.assertThread()

        return _name
    }

    fun getEarthPosition(): GeoPoint {
        this.assertThread()

        return _earthPosition
    }

    fun getElevation(): Double {
        return elevation
    }

    fun getFeatureCode(): String? {
        this.assertThread()

        return featureCode
    }

    fun getCurrentLandscapeId(): String? {
        this.assertThread()

        return this.currentLandscapeId
    }

    fun getLandscapes(): Array<Landscape>? {
        this.assertThread()

        return landscapes
    }

    fun getPath(): String {
        this.assertThread()

        return _path
    }

    /**
     * Maps a request kind to its provider id: "nowcasting" always gives a fixed value, and any
     * kind other than forecast, nowcasting and current is logged and throws
     * IllegalArgumentException.
     */
    fun getProviderId(requestId: String): String? {
        this.assertThread()

        return when (requestId) {
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            "current" -> currentProviderId
            else -> {
                Logger.setExtra("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun getSeasonMap(): SeasonMap? {
        this.assertThread()

        return seasonMap
    }

    fun getStation(): StationInfo? {
        this.assertThread()

        return station
    }

    fun getTimeZone(): Float {
        this.assertThread()

        return timeZone
    }

    fun hasCity(): Boolean {
        this.assertThread()

        return city != null
    }


    fun isDirty(): Boolean {
        this.assertThread()

        return dirty
    }

    /**
     * Runs parseJson, then reads the provider ids and the station even when parseJson returned
     * false, and returns parseJson's result; a station with a null id is reported but still
     * stored.
     */
    fun parseWithStation(jo: JsonObject): Boolean {
        this.assertThread()

        val requireRedownload = parseJson(jo)

        this.currentProviderId = JsonUtils.getString(jo, "currentProviderId")
        this.forecastProviderId = JsonUtils.getString(jo, "forecastProviderId")

        val stationJo = JsonUtils.getObject(jo, "station")
        this.setStation(StationInfo.fromJson(stationJo))
        if ((this.getStation()!=null) && this.getStation()!!.id == null) {
            Logger.setExtra("serverLocationId", this.getId())
            Logger.reportError(IllegalStateException("Station parse error, id is null"))
        }

        return requireRedownload
    }

    /**
     * Missing id, name or path throws IllegalStateException. Returns false when latitude or
     * longitude is NaN, leaving the position and every later field as they were; otherwise it
     * returns true.
     */
    fun parseJson(jo: JsonObject): Boolean {
        this.assertThread()

        this._id = checkNotNull(LocationIdUtils.normalizeId(JsonUtils.getString(jo, "id")))
        this._name = checkNotNull(JsonUtils.getString(jo, "name")) { "name is null" }
        this._path = checkNotNull(JsonUtils.getString(jo, "path")) { "path is null" }
        this.city = JsonUtils.getString(jo, "city")

        // A city whose normalized id equals this place's own id is reported and dropped, so
        // hasCity then returns false.
        if (LocationIdUtils.normalizeId(this.getId()) == LocationIdUtils.normalizeId(city)) {
            Logger.setExtra("cityId", city)
            Logger.reportError(IllegalStateException("cityId matches regionId"))
            city = null
        }

        this.cityDigest = JsonUtils.getString(jo, "e_city_digest")

        var longtitude: Float? = null
        var latitude: Float? = null

        run { // latitude & longitude
            latitude = JsonUtils.getFloat(jo, "latitude")
            longtitude = JsonUtils.getFloat(jo, "longitude")


            // NaN in either coordinate ends parsing here, before _earthPosition is assigned.
            if (latitude!!.isNaN() || longtitude!!.isNaN())
                return false

            this._earthPosition = GeoPoint(latitude!!, longtitude!!)
        }

        run {
            elevation = JsonUtils.getFloat(jo, "elevation").toDouble()
        }

        run {
            val timeZoneS = JsonUtils.getString(jo, "e_time_zone")
            // A NaN result keeps the previous timeZone.
            var tz = DurationFormatter.parse(timeZoneS)
            if (!tz.isNaN())
                setTimeZone(tz)
        }

        run {
            val me = JsonUtils.getString(jo, "season_map")

            // Without season_map, the hemisphere default is used, which relies on the position set
            // above.
            this.seasonMap = SeasonMap(me ?: defaultSeasonMap())
        }

        run {
            this.digest = JsonUtils.getString(jo, "e_digest")
        }

        run { // feature_code
            this.featureCode = JsonUtils.getString(jo, "feature_code")
        }


        run {
            val lam = JsonUtils.getObject(jo, "landscapes")
            if (lam != null) {
                landscapes = parseLandscapes(lam)

                // If parseLandscapes gave null, parsing ends with true and no landscape match.
                val ls = getLandscapes() ?: return true

                // The first landscape whose geoname id equals getId() becomes current; when none
                // matches, currentLandscapeId keeps whatever it held before.
                for (landscape in ls) {
                    if(getId() == landscape.getGeonameId()) {
                        this.currentLandscapeId = landscape.shortId
                        break
                    }
                }


            }
        }
        return true
    }

    /**
     * Writes the keys parseJson reads plus the provider ids and station that parseWithStation
     * reads; coordinates and elevation are written as strings, and elevation only when it isn't
     * NaN.
     */
    fun writeJson(root: MutableMap<String, JsonElement>) {
        this.assertThread()


        JsonUtils.putString(root, "id", getId())
        JsonUtils.putString(root, "name", getName())
        JsonUtils.putString(root, "path", getPath())

        JsonUtils.putString(root, "city", city)
        JsonUtils.putString(root, "e_city_digest", cityDigest)

        val pos = getEarthPosition()
        JsonUtils.putString(root, "latitude", pos.getLatitude().toString())
        JsonUtils.putString(root, "longitude", pos.getLongitude().toString())
        if (!elevation.isNaN()) {
            JsonUtils.putString(root, "elevation", elevation.toString())
        }

        val tz = getTimeZone()
        JsonUtils.putString(root, "e_time_zone", DurationFormatter.format(tz))

        val sm = getSeasonMap()
        if (sm == null) {
            severe("seasonMap is null")
        }
        JsonUtils.putString(root, "season_map", getSeasonMap().toString())
        JsonUtils.putString(root, "e_digest", getDigest())

        JsonUtils.putString(root, "feature_code", getFeatureCode())

        JsonUtils.putString(root, "currentProviderId", currentProviderId)
        JsonUtils.putString(root, "forecastProviderId", forecastProviderId)

        val station = getStation()
        if (station != null) {
            val stationJsonMap = LinkedHashMap<String, JsonElement>()
            // The station's map is attached to root first and filled by StationInfo.writeJson
            // afterwards.
            JsonUtils.putObject(root, "station", JsonObject(stationJsonMap))
            station.writeJson(stationJsonMap)
        }

        writeLandscapes(root)
    }

    /**
     * Copies every field from ob. The position, station and season map go through their copy()
     * methods, and the landscape array is new but its Landscape objects are shared with ob.
     */
    fun copyFrom(ob: LocationInfo2) {
        this.assertThread()

        this._id = ob.getId()
        this._name = ob.getName()
        this._path = ob.getPath()
        this.city = ob.getCity()
        this.cityDigest = ob.getCityDigest()
        this.setTimeZone(ob.getTimeZone())
        this.digest = ob.getDigest()
        this.featureCode = ob.getFeatureCode()

        this.currentProviderId = ob.currentProviderId
        this.forecastProviderId = ob.forecastProviderId

        this.currentLandscapeId = ob.getCurrentLandscapeId()
        this.landscapes = invalidateDigest(ob.getLandscapes())
        val ob_station = ob.getStation()
        // Going through setStation keeps the inter-thread child registration in step and may raise
        // dirty.
        this.setStation(ob_station?.copy())


        this._earthPosition = ob._earthPosition.copy()
        this.elevation = ob.getElevation()
        this.seasonMap = ob.getSeasonMap()?.copy()
    }

    /**
     * Returns quietly when the value is unchanged. getProviderId runs first, so an unknown
     * requestId throws there. "nowcasting" returns only when providerId equals its fixed value;
     * any other value reaches the else branch and throws.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        this.assertThread()
        if (getProviderId(requestId) == providerId) {
            return
        }

        when (requestId) {
            "current" -> this.currentProviderId = providerId
            "forecast" -> this.forecastProviderId = providerId
            else -> {
                Logger.setExtra("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }

        this.dirty = true
    }

    /**
     * Swaps only when p differs and the two aren't both non-null with the same id; replacing
     * station A with another object carrying A's id keeps A and leaves dirty untouched. On a swap
     * the old station is removed as an inter-thread child, the new one is added and dirty is set.
     */
    fun setStation(p: StationInfo?) {
        this.assertThread()
        if (this.station != p) {
            if (!(p != null && this.station != null && this.station!!.id == p!!.id)) {
                if (this.station != null)
                    removeInterThreadChild(this.station!!)
                this.station = p
                if (this.station != null)
                    this.addInterThreadChild(this.station!!)

                this.dirty = true
            }
        }
    }
}
