/*
 * Finds a place either in the cache or with one API request, and hands it over through getInfo.
 * doStart picks the path. The request's finish callback parses the "location" object, carries over
 * a cached landscape choice, stores the result in LocationCache, and ends the task with done or
 * errorFinish. Cancelling cancels the running request, and a finish that arrives afterwards is
 * ignored.
 */
package app.geolocation

import geo.GeoPoint
import json.JsonUtils
import net.ApiRequest
import rs.core.RsError
import rs.core.severe
import rs.core.task.Task2
import server.ServerUrls

/**
 * Loads the place of an id or of a position ([params]) from the API server's "location" answer
 * (`{"location": {"server": {the record}, "radar": ...}}`) and adds it to [LocationCache]; a place
 * by id comes from the cache when it is there and the params allow. [accuracy] and [time] are
 * those of the fix a position came from; a silent task does not log its failure.
 */
class LocationInfoLoadTask(private val params: LocationInfoLoadTaskParams) : Task2() {
    var accuracy = Float.NaN
    var time = 0L
    var forChart = false
    private var silent = false
    private var info: LocationInfo? = null
    private var request: ApiRequest? = null

    fun setSilent(value: Boolean) {
        silent = value
    }

    /** The position asked about; NaN for a place asked by id. */
    fun getPosition(): GeoPoint = GeoPoint(params.latitude, params.longitude)

    fun getInfo(): LocationInfo? = info

    override fun doStart() {
        val id = params.locationId
        // Only an id can be looked up in the cache, so a position always asks the server.
        if (id != null && params.useCache) {
            info = LocationCache.get(id)
            // On a cache hit no request is made, and getInfo returns the cached entry itself.
            if (info != null) return done()
        }
        val query = if (id != null) mapOf("id" to id) else mapOf(
            "lat" to LocationManager.formatLatitude(params.latitude.toDouble()),
            "lon" to LocationManager.formatLongitude(params.longitude.toDouble()),
        )
        // forChart sends chart=1; otherwise the value for that key is null.
        val request = ApiRequest(ServerUrls.api("location", query + ("client_item" to params.clientItem) + ("chart" to if (forChart) "1" else null)))
        this.request = request
        request.setOnFinishCallbackFun { onRequestFinish(request) }
        request.start()
    }

    private fun onRequestFinish(request: ApiRequest) {
        // The task was cancelled before the request finished, so its result is dropped.
        if (isCancelled) return
        val error = request.error
        if (error != null) {
            if (!silent) severe("LocationInfoLoadTask: $error")
            return errorFinish(error)
        }
        val info = LocationInfo(null)
        if (!info.readJson(JsonUtils.getObject(request.getResponse(), "location"))) {
            return errorFinish(RsError("location", "no location in the answer"))
        }
        // A place known before keeps the landscape chosen for it.
        LocationCache.get(info.id)?.let { info.landscape = it.landscape }
        // Replaces any cached entry with the same id.
        LocationCache.add(info)
        this.info = info
        done()
    }

    override fun doCancel() {
        request?.cancel()
    }
}
