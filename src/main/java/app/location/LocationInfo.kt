/*
 * Holds location state (coordinates, altitude, accuracy, a location id with its two city-id
 * timestamps, landscape, season and the "current" and "forecast" provider ids) and turns edits
 * into change events. Each setter returns early when the new value equals the stored one;
 * otherwise it stores the value and, through getPending, opens a PendingChanges batch if none is
 * open. flushChanges sends that batch once to onChange as a DataEvent and then clears it.
 * Listeners therefore hear of edits only when flushChanges is called. readFrom loads the state
 * from JSON with the loading flag raised, and writeTo writes the same fields back as strings.
 */
package app.location

import app.geolocation.LocationManager
import json.JsonUtils
import logging.Logger
import util.StringUtils
import nav.Diagnostics
import kotlinx.serialization.json.JsonObject
import rs.core.event.AdEventListener
import rs.core.event.DataEvent
import rs.core.event.ScriptedScene

class LocationInfo() {
    /**
     * True while readFrom runs, which makes checkNotLoading skip its Diagnostics check for the
     * getters and setters readFrom calls.
     */
    private var loading = false
    /**
     * An empty string is never kept here: readFrom and setProviderId both turn it into null.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * NaN means unset; writeTo emits latitude and longitude only as a pair, when neither is NaN.
     */
    var latitude = Double.NaN
        get() {
            checkNotLoading()
            return field
        }
        private set
    var longitude = Double.NaN
        get() {
            checkNotLoading()
            return field
        }
        private set
    var altitude = Double.NaN
        get() {
            checkNotLoading()
            return field
        }
        private set
    var accuracy = Float.NaN
        get() {
            checkNotLoading()
            return field
        }
        private set
    /**
     * Batch of changes not yet flushed; null means nothing has changed since the last
     * flushChanges.
     */
    private var pending: PendingChanges? = null

    var locationId: String? = null
        get() {
            checkNotLoading()
            return field
        }
        private set

    var firstCityIdTimestamp: Long = 0
        get() {
            checkNotLoading()
            return field
        }
        private set

    var lastCityIdTimestamp: Long = 0
        get() {
            checkNotLoading()
            return field
        }
        private set

    var landscape: String? = null
        get() {
            checkNotLoading()
            return field
        }
        private set

    var isLandscapeOverridesLocation: Boolean = false
        private set

    var seasonId: String? = null
        get() {
            checkNotLoading()
            return field
        }
        private set

    /**
     * Gets one DataEvent for each flushChanges call that found an open batch.
     */
    val onChange = ScriptedScene()

    private fun checkNotLoading() {
        // While loading this returns at once; otherwise every guarded access calls
        // Diagnostics.instance().check().
        if (loading) return
        Diagnostics.instance().check()
    }

    fun writeTo(parent: MutableMap<String?, Any?>) {
        checkNotLoading()
        // Example: latitude 51.5 with longitude NaN writes neither key.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            val companion = LocationManager.Companion
            JsonUtils.putString(parent, "latitude", companion.formatLatitude(latitude))
            JsonUtils.putString(parent, "longitude", companion.formatLongitude(longitude))
        }
        if (!altitude.isNaN()) {
            JsonUtils.putString(parent, "altitude", LocationManager.formatNumber(altitude))
        }
        if (!accuracy.isNaN()) {
            JsonUtils.putString(parent, "accuracy", LocationManager.formatNumber(accuracy.toDouble()))
        }
        // The remaining keys go to JsonUtils on every call, including null values.
        JsonUtils.putString(parent, "locationId", locationId)
        JsonUtils.putString(parent, "firstCityIdTimestamp", StringUtils.longToString(firstCityIdTimestamp))
        JsonUtils.putString(parent, "lastCityIdTimestamp", StringUtils.longToString(lastCityIdTimestamp))
        JsonUtils.putString(parent, "landscape", landscape)
        JsonUtils.putBoolean(parent, "landscapeOverridesLocation", isLandscapeOverridesLocation, false)
        JsonUtils.putString(parent, "currentProviderId", currentProviderId)
        JsonUtils.putString(parent, "forecastProviderId", forecastProviderId)
        JsonUtils.putString(parent, "seasonId", seasonId)
    }

    fun flushChanges() {
        checkNotLoading()
        // With no open batch there is nothing to report, so no event is sent.
        val changes = pending ?: return
        val event = DataEvent(AdEventListener.eventType(), changes)
        // Clearing before dispatch means that setters a listener calls during dispatch open a new
        // batch instead of adding to the one being delivered.
        pending = null
        onChange.dispatch(event)
    }

    /**
     * Creates and stores a batch only when none is open, so repeated setter calls between flushes
     * share one batch.
     */
    fun getPending(): PendingChanges {
        checkNotLoading()
        var changes = pending
        if (changes == null) {
            changes = PendingChanges()
            pending = changes
        }
        return changes
    }

    /**
     * Any request id other than "current" or "forecast" yields null.
     */
    fun getProviderId(requestId: String): String? {
        checkNotLoading()
        if (requestId == "current") {
            return currentProviderId
        }
        if (requestId == "forecast") {
            return forecastProviderId
        }
        return null
    }

    /**
     * Returns false only when obj is null; setters called during the load also open a pending
     * batch, so a later flushChanges reports the loaded values.
     */
    fun readFrom(obj: JsonObject?, defaultLocation: JsonObject?): Boolean {
        loading = true
        if (obj == null) {
            return false
        }
        setLandscape(JsonUtils.getString(obj, "landscape"))
        setLandscapeOverridesLocation(
            JsonUtils.getBoolean(obj, "landscapeOverridesLocation", false)
        )
        currentProviderId = JsonUtils.getString(obj, "currentProviderId")
        forecastProviderId = JsonUtils.getString(obj, "forecastProviderId")
        // Empty ids are normalised to null, matching what setProviderId stores.
        if (currentProviderId == "") {
            currentProviderId = null
        }
        if (forecastProviderId == "") {
            forecastProviderId = null
        }
        // When defaultLocation is given, it supplies the position, altitude, accuracy and season
        // fields, while landscape and the provider ids still come from obj.
        val location = if (defaultLocation != null) defaultLocation else obj
        val latitude = JsonUtils.getDouble(location, "latitude")
        val longitude = JsonUtils.getDouble(location, "longitude")
        // The location id and both timestamps are applied only together with a full coordinate
        // pair; if either coordinate is NaN, all of them keep their previous values.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            setLatLon(latitude, longitude)
            setLocationId(JsonUtils.getString(location, "locationId"))
            setFirstCityIdTimestamp(
                StringUtils.parseLong(JsonUtils.getString(location, "firstCityIdTimestamp"))
            )
            setLastCityIdTimestamp(
                StringUtils.parseLong(JsonUtils.getString(location, "lastCityIdTimestamp"))
            )
        }
        // Altitude, accuracy and season are applied even when the coordinates were missing.
        setAltitude(JsonUtils.getDouble(location, "altitude"))
        setAccuracy(JsonUtils.getFloat(location, "accuracy"))
        setSeasonId(JsonUtils.getString(location, "seasonId"))
        loading = false
        return true
    }

    fun setAccuracy(accuracy: Float) {
        checkNotLoading()
        // Float and Double comparisons here follow IEEE rules, so NaN never equals NaN, and
        // setting NaN over NaN still counts as a change.
        if (this.accuracy == accuracy) return
        this.accuracy = accuracy
        // Unlike the string and timestamp setters, this only opens the batch and does not set its
        // changed flag.
        getPending()
    }

    fun setAltitude(altitude: Double) {
        checkNotLoading()
        if (this.altitude == altitude) return
        this.altitude = altitude
        getPending()
    }

    fun setLatLon(latitude: Double, longitude: Double) {
        checkNotLoading()
        // The call is a no-op only when both coordinates match; otherwise both are replaced and
        // the batch is opened.
        if (this.latitude == latitude) {
            if (this.longitude == longitude) {
                return
            }
        }
        this.latitude = latitude
        this.longitude = longitude
        getPending()
    }

    fun setFirstCityIdTimestamp(firstCityIdTimestamp: Long) {
        checkNotLoading()
        if (this.firstCityIdTimestamp == firstCityIdTimestamp) return
        this.firstCityIdTimestamp = firstCityIdTimestamp
        getPending().changed = true
    }

    override fun toString(): String {
        checkNotLoading()
        return ("locatoinId=" + locationId + " latitude=" + latitude + "\nlongitude=" + longitude
                + "\naltitude=" + altitude + "\naccuracy=" + accuracy + "\nlandscape=" + landscape + "\ncurrentProviderId=" + currentProviderId + "\nforecastProviderId=" + forecastProviderId
                + "\nseasonId=" + seasonId)
    }

    fun setLandscape(landscapeId: String?) {
        checkNotLoading()
        if (landscape == landscapeId) return
        landscape = landscapeId
        getPending().changed = true
    }

    fun setLandscapeOverridesLocation(value: Boolean) {
        checkNotLoading()
        if (isLandscapeOverridesLocation == value) return
        isLandscapeOverridesLocation = value
        getPending().changed = true
    }

    fun setLastCityIdTimestamp(lastCityIdTimestamp: Long) {
        checkNotLoading()
        if (this.lastCityIdTimestamp == lastCityIdTimestamp) return
        this.lastCityIdTimestamp = lastCityIdTimestamp
        getPending().changed = true
    }

    fun setLocationId(locationId: String?) {
        checkNotLoading()
        if (this.locationId == locationId) return
        this.locationId = locationId
        getPending().changed = true
    }

    /**
     * Example: setProviderId("current", "") logs an error, then stores null as the current id.
     */
    fun setProviderId(requestId: String, providerId: String?) {
        var providerId = providerId
        checkNotLoading()
        if (providerId == "") {
            Logger.putParam("requestId", requestId)
            Logger.logError(IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"))
            providerId = null
        }
        // For an unknown request id, getProviderId returns null, so a null or empty providerId
        // returns here without throwing.
        if (getProviderId(requestId) == providerId) return
        if (requestId == "current") {
            currentProviderId = providerId
        } else if (requestId == "forecast") {
            forecastProviderId = providerId
        } else {
            // Reached only for an unknown request id with a non-empty providerId.
            throw IllegalStateException("Unexpected providerId=" + providerId)
        }
        getPending().changed = true
    }

    fun setSeasonId(seasonId: String?) {
        checkNotLoading()
        if (this.seasonId == seasonId) return
        this.seasonId = seasonId
        getPending().changed = true
    }
}
