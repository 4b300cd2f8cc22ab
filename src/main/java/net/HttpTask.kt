/*
 * Subclasses choose the method and body in buildRequest and may read a successful body in
 * onResponse. doRun stamps startMs, sends the request through the shared client and records the
 * headers, content type and body.
 */
package net

import http.HttpClients
import java.util.TreeMap
import nav.Diagnostics
import okhttp3.Request
import rs.core.RsError
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController

/**
 * One HTTP request to [url], made on the worker through the app's client; the task finishes on
 * the thread it was started on with the answer's headers (any case), type and body, or with an
 * error when the request fails or the answer is not 2xx.
 */
abstract class HttpTask(var url: String) : ThreadTask(ThreadController.worker) {
    /** When the request was sent, ms since the epoch. */
    var startMs = 0L
        private set
    var responseHeaders: Map<String, String>? = null
        private set
    var contentType: String? = null
        private set
    var responseBody: ByteArray? = null
        private set

    /** The answer's headers; none before it came. */
    val headers: Map<String, String>
        get() = responseHeaders ?: emptyMap()

    /** Sets the request's method and body. */
    protected abstract fun buildRequest(builder: Request.Builder)

    /** Takes the body of a 2xx answer, on the worker. */
    protected open fun onResponse(body: ByteArray) {
    }

    override fun doRun() {
        startMs = Diagnostics.currentTimeMs()
        val request = Request.Builder().url(url).also(::buildRequest).build()
        HttpClients.shared().newCall(request).execute().use { response ->
            responseHeaders = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply {
                // Stored in a case-insensitive TreeMap, so Content-Type and content-type find the
                // same entry; a header sent twice keeps its last value.
                response.headers.forEach { (name, value) -> put(name, value) }
            }
            contentType = response.header("Content-Type")
            // The body is read before the status check, so an error response is fully consumed but
            // never stored.
            val body = response.body!!.bytes()
            if (!response.isSuccessful) {
                // Returning here skips responseBody and onResponse, so both only ever see 2xx
                // answers.
                errorFinish(RsError("error", "HTTP ${response.code}", url))
                return
            }
            responseBody = body
            onResponse(body)
        }
    }
}
