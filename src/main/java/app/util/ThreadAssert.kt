package app.util

import rs.core.thread.ThreadController

/** Asserts about the calling thread. */
object ThreadAssert {
    /** Fails unless called on the main thread. */
    fun assertMainThread() = ThreadController.main.assertThread()
}
