/*
 * A mutable set of change flags and events, filled between commits and handed whole to the
 * onChange listeners.
 */
package app.geolocation

import app.geolocation.LocationManager.LocationEvent

/**
 * What changed in the [LocationManager] since its last commit: the selected location, the home,
 * the geo location, a location's info, and the events that happened to the list.
 */
class LocationManagerDelta {
    @JvmField
    var isSelectedChange = false

    @JvmField
    var isHomeChange = false

    @JvmField
    var isGeoChange = false

    @JvmField
    var isInfoChange = false

    @JvmField
    val events = ArrayList<LocationEvent>()

    /**
     * The delta is empty only when every flag is false and there are no events, and commit then
     * sends nothing.
     */
    fun isEmpty(): Boolean = !isSelectedChange && !isHomeChange && !isGeoChange && !isInfoChange && events.isEmpty()
}
