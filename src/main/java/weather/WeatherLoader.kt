/*
 * Builds an API request to the server's weather endpoint from a WeatherRequest's fields, and keeps
 * that request so the response handler can read it back.
 */
package weather

import net.ApiRequest
import server.ServerUrls

/** Loads the weather of a [WeatherRequest] from the API server's "weather" answer (`{"weather": {...}}`). */
class WeatherLoader(private val request: WeatherRequest) : ApiRequest(
    ServerUrls.api(
        "weather",
        mapOf(
            "location" to request.getCityName(),
            "request" to request.requestId,
            "provider" to request.providerId,
            "station" to request.getStationId(),
            "stale" to if (request.allowStale) "1" else null,
            "source" to request.requestSource,
        )
    )
) {
    fun getRequest(): WeatherRequest = request
}
