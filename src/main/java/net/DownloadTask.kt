/*
 * GET task that hands a 2xx body to its processor; with no processor set, the body is only kept in
 * responseBody.
 */
package net

import okhttp3.Request

/** Gets [url]; its processor, when set, takes the body. */
class DownloadTask(url: String) : HttpTask(url) {
    private var processor: DataProcessor? = null

    fun setProcessor(processor: DataProcessor) {
        this.processor = processor
    }

    override fun buildRequest(builder: Request.Builder) {
        builder.get()
    }

    override fun onResponse(body: ByteArray) {
        processor?.process(body)
    }
}
