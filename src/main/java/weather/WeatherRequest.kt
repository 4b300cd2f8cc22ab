/*
 * Holds the parameters of one weather request. The city and kind are fixed when it is built, and
 * the source, staleness and station are set afterwards.
 */
package weather

/**
 * A request for weather: of the place [cityName] (its location id), of kind [requestId]
 * ("current", "forecast"), from the provider [providerId] (the server's default when null) and, for
 * current weather, of one station. [allowStale] takes an older observation; [requestSource] says
 * which part of the app asks.
 */
class WeatherRequest(private val cityName: String, val requestId: String, val providerId: String?) {
    var requestSource: String? = null
    var allowStale = false
    private var stationId: String? = null

    fun getCityName(): String = cityName

    fun getStationId(): String? = stationId

    /**
     * Null clears a station set earlier.
     */
    fun setStation(id: String?) {
        stationId = id
    }
}
