/*
 * OkHttp interceptor that appends one line per completed call to a locked list; requests returns a
 * copy taken under the same lock.
 */
package network

import okhttp3.Interceptor
import okhttp3.Response

/** The requests the app's HTTP client made since the last [reset], as "METHOD url code". */
object RequestTracker : Interceptor {
    private val list = ArrayList<String>()

    val requests: List<String>
        get() = synchronized(list) { list.toList() }

    fun reset() = synchronized(list) { list.clear() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // Recorded only after proceed returns, so calls that throw are not listed.
        synchronized(list) { list.add("${request.method} ${request.url} ${response.code}") }
        return response
    }
}
