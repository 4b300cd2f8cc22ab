/*
 * Builds one OkHttpClient on first use through lazy, which is synchronized by default, so every
 * caller of shared gets the same instance with the same resolver and interceptor.
 */
package http

import java.net.InetAddress
import network.RequestTracker
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * The app's one HTTP client. Names under "localhost" reach this machine (as RFC 6761 has it), so
 * a server domain set to "localhost" serves every host built from it ("ml.localhost"...); each
 * request is tracked by [RequestTracker].
 */
object HttpClients {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(object : Dns {
                // For example "localhost" and "api.localhost" resolve to the loopback address with
                // no lookup, while "localhost.example" does not end in ".localhost" and goes to
                // the system resolver.
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == "localhost" || hostname.endsWith(".localhost")) listOf(InetAddress.getLoopbackAddress())
                    else Dns.SYSTEM.lookup(hostname)
            })
            .addInterceptor(RequestTracker)
            .build()
    }

    fun shared(): OkHttpClient = client
}
