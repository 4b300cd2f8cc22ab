/*
 * POST task that sends a fixed string as the request body, with no content type given.
 */
package net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts [body] as text to [url]. */
class RequestTask(url: String, private val body: String) : HttpTask(url) {
    override fun buildRequest(builder: Request.Builder) {
        builder.post(body.toRequestBody())
    }
}
