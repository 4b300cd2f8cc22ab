/*
 * Reads three debug keys straight from the options storage on each access; the two server getters
 * give null when unset, and the monitor flag defaults to false.
 */
package yo.lib.mp.model.options

import yo.core.options.OptionsStorage

/**
 * Options for debugging: the map (radar) server to use instead of the remote config's, by URL or
 * by name under the app's domain; whether the frame-rate monitor is shown. None is set normally.
 */
object DebugOptions {
    fun getMapServerUrl(): String? = OptionsStorage.getString("debug_map_server_url")

    fun getMapServerName(): String? = OptionsStorage.getString("debug_map_server_name")

    val isNanoMonitorVisible: Boolean
        get() = OptionsStorage.getBoolean("debug_nano_monitor", false)
}
