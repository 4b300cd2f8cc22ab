package rs.core.thread

/** An object that belongs to one thread: the one it was made on, unless given. */
open class ThreadBound(var threadController: ThreadController? = ThreadController.current()) {
    fun assertThread() {
        threadController?.assertThread()
    }
}

typealias ThreadedObject = ThreadBound
