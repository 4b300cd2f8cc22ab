/*
 * Reads a file's bytes through the given locator inside a ThreadTask bound to the worker
 * controller; the result stays in a field until the caller fetches it.
 */
package file

import platform.ResourceLocator
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController

/** Reads a whole file on the worker thread; finishes on the thread it was started on. */
class BinaryFileLoadTask(private val locator: ResourceLocator) : ThreadTask(ThreadController.worker) {
    /**
     * Written only by doRun and read by readBytes.
     */
    private var bytes: ByteArray? = null

    override fun doRun() {
        bytes = locator.readBytes()
    }

    /** The file's content, null until it has been read. */
    fun readBytes(): ByteArray? = bytes
}
