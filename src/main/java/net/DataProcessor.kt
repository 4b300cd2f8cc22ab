/*
 * Base for the callback that a DownloadTask hands raw response bytes to.
 */
package net

/** Takes the body a [DownloadTask] got, on the worker. */
abstract class DataProcessor {
    abstract fun process(data: ByteArray)
}
