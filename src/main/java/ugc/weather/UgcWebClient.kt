/*
 * Posts weather fields to the ugc host under Hosts.domain() through a Retrofit proxy built once in
 * the constructor. It uses a lenient JSON converter over the shared HTTP client. postWeather
 * enqueues an asynchronous send and returns a CallCancelHandle right away. The outcome reaches
 * callback later on the UI thread. callback is read only when that post runs, so it can still be
 * set after postWeather returns but before the response arrives.
 */
package ugc.weather

import http.HttpClients
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import server.Hosts
import nav.Diagnostics
import logging.Logger
import network.RequestTracker
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import rs.core.severe
import ugc.api.UgcApi

class UgcWebClient {
    private val api: UgcApi

    init {
        val host = "ugc." + Hosts.domain()
        val endpoint = "https://$host"
        val json =
            Json {
                // Unknown keys and lenient syntax let responses with extra or loosely formatted
                // fields still decode instead of failing.
                ignoreUnknownKeys = true
                isLenient = true
            }

        val client = HttpClients.shared()
        val contentType = "application/json".toMediaType()

        val retrofit = Retrofit.Builder()
            .baseUrl(endpoint)
            .addConverterFactory(json.asConverterFactory(contentType))
            .client(client)
            .build()
        api = retrofit.create(UgcApi::class.java)
    }

    var callback: ((Boolean) -> Unit)? = null

    fun postWeather(fields: Map<String, String>): Cancelable {
        Logger.info("UgcWebClient", "postWeather: fields=${fields.size}")
        RequestTracker.reset()

        val call = api.send(fields)
        val cancelable = CallCancelHandle(call)
        call.enqueue(object : Callback<Any?> {
            override fun onResponse(
                call: Call<Any?>,
                response: Response<Any?>
            ) {
                Logger.info("UgcWebClient", "postWeather: response code=${response.code()}")
                // The result is handed to the UI thread; a null callback at that moment silently
                // drops it.
                Diagnostics.uiThread.post {
                    // Any HTTP status outside 200–299 reports false, just like a transport
                    // failure.
                    callback?.invoke(response.isSuccessful)
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                t.printStackTrace()
                severe(t)
                Diagnostics.uiThread.post {
                    callback?.invoke(false)
                }
            }
        })
        // Cancelling this handle usually ends in onFailure, so callback then receives false.
        return cancelable
    }

    interface Cancelable {
        fun cancel()
    }
}
