/*
 * Retrofit builds the implementation. post's map body goes through the configured converter, and
 * send only retypes the same Call.
 */
package ugc.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/** The weather-report server: [send] posts a report, its fields as a JSON object, to /weather; only the answer's code is read. */
interface UgcApi {
    @POST("weather")
    fun post(@Body fields: Map<String, String>): Call<Unit>

    @Suppress("UNCHECKED_CAST")
    fun send(fields: Map<String, String>): Call<Any?> = post(fields) as Call<Any?>
}
