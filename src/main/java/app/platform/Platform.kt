/*
 * Hands out the shared main-thread controller, ThreadController.main.
 */
package app.platform

import rs.core.thread.ThreadController

/** The platform's threads. */
object Platform {
    fun getMainThreadController(): ThreadController = ThreadController.main
}
