/*
 * Each property is a getter and setter pair over an options storage key, read on every access with
 * no caching. The visibility flags default to shown (true), and the timestamp to 0 when it was
 * never set. Hud's own visibility is read-only here, while its inspector Panel can be toggled
 * under its own key.
 */
package yo.lib.mp.model.options

import yo.core.options.OptionsStorage

/**
 * Options of the screen: whether the HUD and its inspector panel are shown, whether the portrait
 * screen shows the copyright bar, and when the user was last asked to bind a landscape to the
 * geo-location (ms since the epoch).
 */
object UiOptions {
    val hud: Hud
        get() = Hud

    var toShowCopyrightBar: Boolean
        get() = OptionsStorage.getBoolean("show_copyright_bar", true)
        set(value) = OptionsStorage.setBoolean("show_copyright_bar", value)

    var lastGeoLandscapeBindingRequestTimestamp: Long
        get() = OptionsStorage.getLong("geo_landscape_binding_request", 0L)
        set(value) = OptionsStorage.setLong("geo_landscape_binding_request", value)

    object Hud {
        val inspector = Panel("hud_inspector")

        fun isVisible(): Boolean = OptionsStorage.getBoolean("hud_visible", true)
    }

    /**
     * Two Panels built with the same key share one stored value.
     */
    class Panel(private val key: String) {
        var isVisible: Boolean
            get() = OptionsStorage.getBoolean(key, true)
            set(value) = OptionsStorage.setBoolean(key, value)
    }
}
