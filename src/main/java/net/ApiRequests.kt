/*
 * Builds a GET URL from the base, the method, the encoded query and the client id. It runs the
 * call synchronously on a client derived from the shared one, with a whole-call timeout, and
 * returns the body text.
 */
package net

import http.HttpClients
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Request

/** Blocking requests to the app's API server, for a worker thread. */
object ApiRequests {
    /**
     * Asks [baseUrl] + [method] for [query] in the name of [session], waiting at most
     * [timeoutSec] seconds; the answer's text. Throws IOException when it fails.
     */
    @JvmStatic
    fun request(session: ServerSession, query: String, baseUrl: String, timeoutSec: Int, method: String): String {
        // Only the query is URL-encoded; the client id is appended as it is.
        val url = baseUrl + method + "?q=" + URLEncoder.encode(query, "UTF-8") + "&cid=" + session.clientId
        val client = HttpClients.shared().newBuilder().callTimeout(timeoutSec.toLong(), TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}, $url")
            return response.body!!.string()
        }
    }
}
