/*
 * Builds a GET request. On a response it writes the body to path, creating any missing parent
 * folders, then records the file for getResultFile.
 */
package rs.core.file

import java.io.File
import net.HttpTask
import okhttp3.Request

/**
 * Downloads [url] into the file at [path] through the app's HTTP client, on the worker thread;
 * finishes on the thread it was started on, with the file as its result, or with an error for an
 * HTTP failure.
 */
open class FileDownloadTask(url: String, private val path: String) : HttpTask(url) {
    private var resultFile: FileRef? = null

    override fun buildRequest(builder: Request.Builder) {
        builder.get()
    }

    override fun onResponse(body: ByteArray) {
        val file = File(path)
        file.parentFile?.mkdirs()
        // Overwrites any file already at path.
        file.writeBytes(body)
        // Set only after the write, so it stays null if writing throws.
        resultFile = FileRef(path)
    }

    /** The downloaded file, once the task has succeeded. */
    fun getResultFile(): FileRef? = resultFile
}
