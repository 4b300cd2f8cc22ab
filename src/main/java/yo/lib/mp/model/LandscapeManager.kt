package yo.lib.mp.model

import rs.core.event.EventDispatcher
import app.geolocation.LocationCache
import yo.core.options.GeneralOptions
import yo.core.options.OptionsStorage

/** The landscape the app shows: the one selected, the default village until one is; [onChange] tells when it changes. */
class LandscapeManager {
    val onChange = EventDispatcher()

    var selectedLandscapeId: String
        get() = OptionsStorage.getString(SELECTED) ?: LandscapeManagerKt.DEFAULT_LANDSCAPE_ID
        set(value) {
            if (value == selectedLandscapeId) return
            OptionsStorage.setString(SELECTED, value)
            onChange.dispatch()
        }

    /** Picks the landscape of the locations bound to "#random", among the recent ones. */
    val randomController = RandomController { GeneralOptions.recentLandscapes.getIds() }

    /** Binds the landscape [landscapeId] to the location [locationId] and selects it. */
    fun selectLandscape(locationId: String, landscapeId: String) {
        LocationCache.get(locationId)?.setLandscapeId(landscapeId)
        selectedLandscapeId = landscapeId
    }

    /** The landscape [id] stands for: the selected one for none, the random pick for "#random". */
    fun resolveLandscapeId(id: String?): String = when (id) {
        null -> selectedLandscapeId
        RANDOM -> randomController.currentId ?: selectedLandscapeId
        else -> id
    }

    /** The landscape bound to the location [locationId] ("#home" etc. resolved), null when none is. */
    fun findLandscapeIdForLocationId(locationId: String): String? =
        YoModel.locationManager.resolveLocationId(locationId)?.let { LocationCache.get(it)?.landscape }

    private companion object {
        const val RANDOM = "#random"

        const val SELECTED = "selected_landscape"
    }
}
