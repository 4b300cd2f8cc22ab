package yo.lib.mp.model

import rs.core.event.EventDispatcher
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

    private companion object {
        const val SELECTED = "selected_landscape"
    }
}
