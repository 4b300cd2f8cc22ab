/*
 * Resolves which landscape to show: the geo location's binding wins, then the id saved in the
 * options, then the default id. Selecting writes the options and fires onChange. Binding a
 * landscape to a location stores it in the location's cache entry and also selects it. An id
 * passed in may be null, meaning the selected one, or "#random", meaning the random controller's
 * pick.
 */
package yo.lib.mp.model

import rs.core.event.EventDispatcher
import app.geolocation.LocationCache
import app.gesture.scroll.Landscapes
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.core.options.GeneralOptions
import yo.core.options.OptionsStorage

/**
 * The landscape the app shows: the one bound to the geo location while it is selected, else the
 * one selected, the default village until one is; [onChange] tells when it changes.
 */
class LandscapeManager {
    val onChange = EventDispatcher()

    var selectedLandscapeId: String
        get() = geoLandscapeId(YoModel.locationManager.getLocationId()) ?: OptionsStorage.getString(SELECTED) ?: LandscapeManagerKt.DEFAULT_LANDSCAPE_ID
        set(value) {
            // The comparison is with the id the getter resolves, so setting the landscape already
            // shown neither writes nor dispatches.
            if (value == selectedLandscapeId) return
            OptionsStorage.setString(SELECTED, value)
            onChange.dispatch()
        }

    /** Picks the landscape of the locations bound to "#random", among the recent ones. */
    val randomController = RandomController { GeneralOptions.recentLandscapes.getIds() }

    /** Binds the landscape [landscapeId] to the location [locationId] and selects it. */
    fun selectLandscape(locationId: String, landscapeId: String) {
        // A location missing from the cache is skipped, but the landscape is still selected.
        LocationCache.get(locationId)?.setLandscapeId(landscapeId)
        selectedLandscapeId = landscapeId
    }

    /** The landscape [id] stands for: the selected one for none, the random pick for "#random". */
    fun resolveLandscapeId(id: String?): String = when (id) {
        null -> selectedLandscapeId
        // The controller has no pick until its first seeCurrent, so until then the selected
        // landscape stands in.
        RANDOM -> randomController.currentId ?: selectedLandscapeId
        else -> id
    }

    /** The landscape bound to the location [locationId] ("#home" etc. resolved), the geo location's binding first, null when none is. */
    fun findLandscapeIdForLocationId(locationId: String): String? =
        geoLandscapeId(locationId) ?: YoModel.locationManager.resolveLocationId(locationId)?.let { LocationCache.get(it)?.landscape }

    /** The landscape bound to [locationId] when it is the geo location. */
    private fun geoLandscapeId(locationId: String): String? =
        if (YoModel.locationManager.isGeoLocation(locationId)) GeoLandscapeBinding.readLandscape(locationId) else null

    /** The landscapes the app can show: one for each of its landscape classes, named as the default one is. */
    val landscapeIds: List<String>
        get() = Landscapes.classNames.keys.sorted().map { LandscapeManagerKt.DEFAULT_LANDSCAPE_ID.substringBeforeLast('.') + "." + it }

    private companion object {
        const val RANDOM = "#random"

        const val SELECTED = "selected_landscape"
    }
}
