/*
 * GET task whose 2xx body is decoded as UTF-8 text and handed to JsonUtils.parse; getResponse
 * returns that result and is null until then. Call setIgnoreCache before the task runs, since
 * buildRequest reads the flag when it builds the request.
 */
package net

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import okhttp3.Request

/** Gets JSON from the app's API server: [getResponse] is the answer, once the task succeeded. */
open class ApiRequest(url: String) : HttpTask(url) {
    private var ignoreCache = false
    private var response: JsonElement? = null

    /** Asks past any cache on the way. */
    fun setIgnoreCache(value: Boolean) {
        ignoreCache = value
    }

    fun getResponse(): JsonElement? = response

    override fun buildRequest(builder: Request.Builder) {
        builder.get()
        if (ignoreCache) builder.header("Cache-Control", "no-cache")
    }

    override fun onResponse(body: ByteArray) {
        response = JsonUtils.parse(body.decodeToString())
    }
}
