/*
 * POST task that builds its form-data body from formFields when the request is built, so the
 * fields must be filled before the task runs.
 */
package net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts [formFields] to [url] as a multipart form: each a text, or a file ([FilePart]). */
class MultipartFormUploadTask(url: String) : HttpTask(url) {
    /** A file of the form: its name, content type and bytes. */
    class FilePart(val fileName: String, val contentType: String, val bytes: ByteArray)

    /**
     * Insertion order is the order of the parts in the body.
     */
    val formFields = LinkedHashMap<String, Any>()

    override fun buildRequest(builder: Request.Builder) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((name, value) in formFields) {
            // FilePart values become file parts; any other value is sent as its toString text, for
            // example 5 as "5".
            if (value is FilePart) body.addFormDataPart(name, value.fileName, value.bytes.toRequestBody(value.contentType.toMediaType()))
            else body.addFormDataPart(name, value.toString())
        }
        builder.post(body.build())
    }
}
