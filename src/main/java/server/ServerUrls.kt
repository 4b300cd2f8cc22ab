package server

import java.net.URLEncoder

/** Where the app's API server is: "api." + the server domain. */
object ServerUrls {
    /** The API server's host. */
    @JvmStatic
    fun current(): String = "api." + Hosts.domain()

    /** The base URL of [host], ending in "/". */
    @JvmStatic
    fun build(host: String): String = ServerConfig.protocolPrefix() + host + "/"

    /** The URL of the API's [path] with the query [params] (encoded here) and this installation's client id. */
    fun api(path: String, params: Map<String, String?>): String =
        build(current()) + path + "?" + (params + ("cid" to ServerConfig.clientId())).entries
            .mapNotNull { (key, value) -> value?.let { key + "=" + URLEncoder.encode(it, "UTF-8") } }
            .joinToString("&")
}
