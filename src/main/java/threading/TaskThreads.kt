/*
 * Exposes the worker ThreadController as a field that Java reads directly.
 */
package threading

import rs.core.thread.ThreadController

/** The threads tasks run their work on. */
object TaskThreads {
    @JvmField
    val BACKGROUND: ThreadController = ThreadController.worker
}
