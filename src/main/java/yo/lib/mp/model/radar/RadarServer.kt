package yo.lib.mp.model.radar

import logging.Logger

/**
 * Constants and factory methods for radar server related functionality.
 */
object RadarServer {
    const val authorizationHeader = "Authorization"
    private const val capabilitiesPath = "api/v1/capabilities"
    private const val authPath = "authorize/token"

    /**
     * Calls last(), so the builder must already hold at least one character; both callers append
     * baseUrl first, which makes a non-empty baseUrl a precondition.
     */
    private fun StringBuilder.appendIfMissing(c: Char) {
        if (last() != c) {
            append(c)
        }
    }

    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        check(baseUrl.length > 0)
        return buildString {
            append(baseUrl)
            if (length == 0) {
                Logger.logValue("baseUrl", baseUrl)
                throw IllegalStateException("buffer is empty")
            }
            appendIfMissing('/')
            append(authPath)
            appendIfMissing('?')
            append("user=")
            append(user)
            appendIfMissing('&')
            append("password=")
            append(password)
        }
    }

    fun buildCapabilitiesUrl(baseUrl: String): String {
        return buildString {
            append(baseUrl)
            appendIfMissing('/')
            append(capabilitiesPath)
        }
    }
}
