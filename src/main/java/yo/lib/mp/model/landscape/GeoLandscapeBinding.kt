/*
 * Stores two option strings per place, the landscape id and the binding. Their keys are built from
 * the place's resolved id, so reading and writing agree however the location is named.
 */
package yo.lib.mp.model.landscape

import yo.core.options.OptionsStorage
import yo.lib.mp.model.YoModel

/**
 * The landscape bound to a geo location and how far the binding reaches (the binding's id, e.g.
 * the city or the region), kept in the options by the id of the place ("#home" etc. resolved).
 */
object GeoLandscapeBinding {
    /** The binding of the location [locationId], null when it has none. */
    fun read(locationId: String): String? = OptionsStorage.getString(BINDING + place(locationId))

    /** The landscape bound to the location [locationId], null when none is. */
    fun readLandscape(locationId: String): String? = OptionsStorage.getString(LANDSCAPE + place(locationId))

    /** Binds the landscape [landscapeId] to the location [locationId] with [binding]. */
    fun write(locationId: String, landscapeId: String, binding: String?) {
        OptionsStorage.setString(LANDSCAPE + place(locationId), landscapeId)
        OptionsStorage.setString(BINDING + place(locationId), binding)
    }

    /**
     * An id that does not resolve is used as given; "#home" resolving to "123" gives the key
     * "geo_landscape_123".
     */
    private fun place(locationId: String): String = YoModel.locationManager.resolveLocationId(locationId) ?: locationId

    private const val LANDSCAPE = "geo_landscape_"
    private const val BINDING = "geo_landscape_binding_"
}
