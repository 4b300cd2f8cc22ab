/*
 * Two flags: the whole location changed, or only its id.
 */
package app.geolocation

/** What changed in the location a window shows: all of it, or its id. */
class LocationDelta {
    @JvmField
    var allChanged = false

    @JvmField
    var idChanged = false
}
