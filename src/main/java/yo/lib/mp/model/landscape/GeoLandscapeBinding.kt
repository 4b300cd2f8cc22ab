package yo.lib.mp.model.landscape

import yo.core.options.OptionsStorage

/**
 * The landscape bound to a geo location and how far the binding reaches (the binding's id, e.g.
 * the city or the region), kept in the options by location id.
 */
object GeoLandscapeBinding {
    /** The binding of the location [locationId], null when it has none. */
    fun read(locationId: String): String? = OptionsStorage.getString(BINDING + locationId)

    /** Binds the landscape [landscapeId] to the location [locationId] with [binding]. */
    fun write(locationId: String, landscapeId: String, binding: String?) {
        OptionsStorage.setString(LANDSCAPE + locationId, landscapeId)
        OptionsStorage.setString(BINDING + locationId, binding)
    }

    private const val LANDSCAPE = "geo_landscape_"
    private const val BINDING = "geo_landscape_binding_"
}
