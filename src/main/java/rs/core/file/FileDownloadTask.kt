package rs.core.file

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import rs.core.RsError
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController

/**
 * Downloads [url] into the file at [path] on the worker thread; finishes on the thread it was
 * started on, with the file as its result, or with an error for an HTTP failure.
 */
open class FileDownloadTask(var url: String, private val path: String) : ThreadTask(ThreadController.worker) {
    private var resultFile: FileRef? = null

    override fun doRun() {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                errorFinish(RsError("error", "HTTP ${connection.responseCode}, $url"))
                return
            }
            val file = File(path)
            file.parentFile?.mkdirs()
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            resultFile = FileRef(path)
        } finally {
            connection.disconnect()
        }
    }

    /** The downloaded file, once the task has succeeded. */
    fun getResultFile(): FileRef? = resultFile
}
