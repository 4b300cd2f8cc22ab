/*
 * Keeps radar server state: a base URL resolved once, authentication data and cached capabilities,
 * all touched on one checked thread. load() runs at most one CapabilitiesLoadTask at a time and,
 * when it finishes, copies whatever authentication data and capabilities it produced into this
 * object. The capabilities getter hides cached data once it is older than a remote-config timeout.
 * The companion chooses radar or map labels and icons for a location and decodes hex config
 * values.
 */
package yo.lib.mp.model.radar

import platform.AppContext
import encoding.HexCodec
import app.geolocation.LocationInfo
import location.RadarRegions
import nav.Diagnostics
import rs.core.p
import rs.core.task.Task2
import localization.Localization
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class YoRadar {
    /**
     * The server from the debug options takes precedence over the remote config value.
     */
    val baseUrl: String by lazy {
        // The lazy value is computed on first access, which must come after the model load task
        // has finished; later config changes are not picked up.
        check(Task2.isFinished(YoModel.loadTask))

        // A debug server URL wins, then a debug server name turned into an http host under the app
        // domain, then the remote config URL.
        val serverUrl = DebugOptions.getMapServerUrl()
            ?: DebugOptions.getMapServerName()?.let { "http://${it}.${AppContext.getDomain()}" }
            ?: YoModel.remoteConfig.getForecaRadarBaseUrl()

        val result = if (!YoModel.remoteConfig.isHttpsBroken) serverUrl else serverUrl.replace("https://", "http://")

        check(result.isNotEmpty())
        check(result.isNotEmpty())
        result
    }

    var authenticationData: AuthenticationData? = null
        set(value) {
            Diagnostics.getThreadChecker().check()
            field = value
        }

    private var storedCapabilities: Capabilities? = null
    private var loadTask: CapabilitiesLoadTask? = null

    /**
     * @return parsed map capabilities if available and not expired
     */
    val capabilities: Capabilities?
        get() {
            Diagnostics.getThreadChecker().check()
            val capabilities = storedCapabilities
            if (capabilities != null) {
                val outOfDateTimeout = Diagnostics.currentTimeMillis() - capabilities.timestamp
                // With the parameter at 5 minutes the timeout is 300000 ms, so capabilities stored
                // 299999 ms ago are returned and older ones give null, though they stay stored
                // until replaced.
                if (outOfDateTimeout < capabilitiesExpiredTimeoutMs) {
                    return capabilities
                }
            }
            return null
        }

    val capabilitiesExpiredTimeoutMs: Long
        get() = 60000L * YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min")

    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        val data = task.result ?: return
        val authenticationData = data.authenticationData
        // Only non-null parts replace the current state; a task without a result changes nothing.
        if (authenticationData != null) {
            this.authenticationData = authenticationData
        }
        val capabilities = data.capabilities
        if (capabilities != null) {
            setCapabilities(capabilities)
        }
    }

    private fun setCapabilities(capabilities: Capabilities) {
        Diagnostics.getThreadChecker().check()
        p(LOG_TAG, "capabilities updated")
        this.storedCapabilities = capabilities
    }

    fun isAuthenticationDatValid(): Boolean {
        val authenticationData = this.authenticationData
        if (authenticationData == null) {
            return false
        }
        // expiresIn is taken as seconds: with expiresIn 3600, the data is valid for under 3600000
        // ms after its timestamp.
        return Diagnostics.currentTimeMillis() - authenticationData.timestamp < authenticationData.expiresIn * 1000L
    }

    fun isLoading(): Boolean {
        Diagnostics.getThreadChecker().check()
        return loadTask != null
    }

    fun load(): CapabilitiesLoadTask {
        Diagnostics.getThreadChecker().check()
        // A task already running is returned instead of starting another, so repeated calls share
        // one load.
        loadTask?.let {
            return it
        }

        val networkIdHex = YoModel.remoteConfig.getString("network_id_new")
        // A missing or undecodable config value becomes an empty string.
        val networkId = parseConfigString(networkIdHex ?: "") ?: ""
        val contentProviderIdHex = YoModel.remoteConfig.getString("content_provider_id_new")
        val contentProviderId = parseConfigString(contentProviderIdHex ?: "") ?: ""

        val task = CapabilitiesLoadTask(baseUrl, networkId, contentProviderId)
        loadTask = task
        task.setOnFinishCallbackFun {
            // loadTask is cleared before the result is handled, so isLoading() already reports
            // false at that point.
            loadTask = null
            handleLoadTaskFinished(task)
        }
        task.start()
        return task
    }

    companion object {
        const val LOG_TAG = "YoRadar"

        private fun isRadarAwareLocation(locationInfo: LocationInfo): Boolean {
            // This decides the label and icon below.
            return locationInfo.hasRadar() || RadarRegions.contains(locationInfo.getRegionId())
        }

        fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
            val accuweatherRadar = locationInfo.hasRadar()
            val forecaRadar = YoModel.remoteConfig.getBoolean("foreca_radar_enabled")
            // Unlike the label and icon, availability ignores the region list and is true for any
            // location when the remote flag is on.
            return accuweatherRadar || forecaRadar
        }

        fun parseConfigString(input: String): String? {
            try {
                // A null decode or any thrown exception yields null; the decoded bytes are read as
                // UTF-8 text.
                val bytes = HexCodec.decode(input) ?: return null
                return bytes.decodeToString()
            } catch (ignore: Exception) {
                return null
            }
        }

        // Reads each byte against the key text; the array is left unchanged.
        private fun xorBytes(a: ByteArray) {
            val b = "Add your photo to YoWindow"
            val len = a.size
            for (i in 0..<len) {
                a[i].toInt() xor b[i % b.length].code
            }
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            val mapLabel = Localization.translate("Map")
            return if (isRadarAwareLocation(locationInfo)) {
                Localization.translate("Radar")
            } else {
                mapLabel
            }
        }

        fun findRadarIconId(locationInfo: LocationInfo): String {
            return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
        }
    }
}
