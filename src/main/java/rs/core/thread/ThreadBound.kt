/*
 * Binds an object to a ThreadController, by default the calling thread's, which may be null.
 * Setting it passes the value down through all inter-thread children, recursively.
 */
package rs.core.thread

/**
 * An object that belongs to one thread: the one it was made on, unless given. Its inter-thread
 * children belong to the same thread as it, and move with it when it is given to another.
 */
open class ThreadBound(threadController: ThreadController? = ThreadController.current()) {
    private val children = ArrayList<ThreadBound>()

    var threadController: ThreadController? = threadController
        set(value) {
            field = value
            for (child in children) child.threadController = value
        }

    fun assertThread() {
        // With no controller, which is the case on a thread without a looper, this check does
        // nothing.
        threadController?.assertThread()
    }

    fun addInterThreadChild(child: ThreadBound) {
        children.add(child)
        child.threadController = threadController
    }

    fun removeInterThreadChild(child: ThreadBound) {
        // Removes one entry only; the child keeps the controller it was given.
        children.remove(child)
    }
}

typealias ThreadedObject = ThreadBound
