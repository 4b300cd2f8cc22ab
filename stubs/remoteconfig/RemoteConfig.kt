// Stands in for Firebase Remote Config, which this build does not have: the values are the
// defaults in assets/remote_config.json, each overridden by the "remote_config" shared
// preferences where a value is set there.
package yo.lib.mp.model

import android.content.Context
import base.App
import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import platform.AppContext
import server.ServerConfig

/** The model's remote configuration ([YoModel.remoteConfig]): values by key, unset ones null, false or 0. */
class RemoteConfig {
    private val defaults: JsonObject by lazy {
        App.getInstance().assets.open("remote_config.json").use { JsonUtils.parseObject(it.readBytes().decodeToString()) }
    }

    fun getString(key: String): String? =
        App.getInstance().getSharedPreferences("remote_config", Context.MODE_PRIVATE).getString(key, null)
            ?: (defaults[key] as? JsonPrimitive)?.content

    /**
     * Only "true", in any letter case, reads as true here; Firebase Remote Config also reads "1",
     * "t", "yes", "y" and "on" as true.
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    fun getLongParameter(key: String): Long = getString(key)?.toLongOrNull() ?: 0L

    /** Whether https fails where the app runs, so servers are asked over http. */
    val isHttpsBroken: Boolean
        get() = getBoolean("https_broken")

    /** The radar server's URL; a value without a scheme names the server under the app's domain ("radar"). */
    fun getForecaRadarBaseUrl(): String =
        getString("foreca_radar_base_url")?.let { if ("://" in it) it else ServerConfig.protocolPrefix() + it + "." + AppContext.getDomain() } ?: ""
}
