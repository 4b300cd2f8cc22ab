package threads

import rs.core.thread.ThreadController

/** The UI's thread assert. */
object GeoMath {
    /** Fails unless called on the main thread. */
    @JvmStatic
    fun checkThread() = ThreadController.main.assertThread()
}
