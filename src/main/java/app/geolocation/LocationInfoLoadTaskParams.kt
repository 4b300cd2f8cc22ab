/*
 * Holds one kind of query. The private constructor is reached only through the id constructor,
 * which leaves both coordinates NaN, or through the coordinate constructor, which leaves the id
 * null.
 */
package app.geolocation

/**
 * What a [LocationInfoLoadTask] loads: the place of an id, or the place at a position; from the
 * cache when [useCache] and it is there. [clientItem] tells the server which part of the app asks.
 */
class LocationInfoLoadTaskParams private constructor(val locationId: String?, val latitude: Float, val longitude: Float) {
    var useCache = true
    var clientItem: String? = null

    constructor(locationId: String) : this(locationId, Float.NaN, Float.NaN)

    constructor(latitude: Float, longitude: Float) : this(null, latitude, longitude)
}
