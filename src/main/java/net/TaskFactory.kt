/*
 * Each call builds a new task for the given url; the tasks share nothing.
 */
package net

/** Makes the app's HTTP tasks. */
object TaskFactory {
    fun createUploadTask(url: String) = MultipartFormUploadTask(url)

    fun createDownloadTask(url: String) = DownloadTask(url)

    fun createRequestTask(url: String, body: String) = RequestTask(url, body)
}
