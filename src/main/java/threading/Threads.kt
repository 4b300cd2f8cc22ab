/*
 * Looks up the main and worker ThreadControllers on each call rather than storing them.
 */
package threading

import rs.core.thread.ThreadController

/** The app's threads by name. */
object Threads {
    fun main(): ThreadController = ThreadController.main
}

/** The background worker's controller. */
fun getWorkerThread(): ThreadController = ThreadController.worker
