/*
 * Wraps a Handler on one looper and registers each controller for its looper, so that current()
 * can find it. dispose() drops the pending work and that entry. main and worker are made lazily,
 * on first use.
 */
package rs.core.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * Runs work on one thread, through its Android looper: the main thread, the GL thread or a worker.
 */
open class ThreadController(private val androidLooper: Looper) {
    private val handler = Handler(androidLooper)

    var isDisposed = false
        private set

    init {
        // putIfAbsent keeps the first controller made for a looper.
        synchronized(byLooper) { byLooper.putIfAbsent(androidLooper, this) }
    }

    val isCurrent: Boolean
        get() = Looper.myLooper() == androidLooper

    fun post(action: Runnable) {
        // After dispose() the action is dropped silently.
        if (!isDisposed) handler.post(action)
    }

    fun postDelayed(action: Runnable, delayMs: Long) {
        if (!isDisposed) handler.postDelayed(action, delayMs)
    }

    fun schedule(action: Runnable, delayMs: Long) = postDelayed(action, delayMs)

    fun enqueue(action: Runnable) = post(action)

    fun postLater(action: Runnable) = post(action)

    /**
     * Removal matches the posted Runnable instance, so callers must keep the one they posted.
     */
    fun cancel(action: Runnable) = handler.removeCallbacks(action)

    fun checkThread() = assertThread()

    fun assertThread() {
        check(isCurrent) { "Wrong thread: ${Thread.currentThread().name}, expected ${androidLooper.thread.name}" }
    }

    /** Stops taking work; with [quit] the looper's thread ends too. */
    open fun dispose(quit: Boolean) {
        isDisposed = true
        handler.removeCallbacksAndMessages(null)
        // Removes the entry only if it still maps to this controller.
        synchronized(byLooper) { byLooper.remove(androidLooper, this) }
        // The main looper is never quit.
        if (quit && androidLooper != Looper.getMainLooper()) androidLooper.quitSafely()
    }

    companion object {
        private val byLooper = HashMap<Looper, ThreadController>()

        /** The main thread's controller. */
        @JvmStatic
        val main: ThreadController by lazy { ThreadController(Looper.getMainLooper()) }

        /** The background worker's controller. */
        @JvmStatic
        val worker: ThreadController by lazy {
            // Starts the worker thread on first use; init then registers this controller for its
            // looper.
            ThreadController(HandlerThread("worker").apply { start() }.looper)
        }

        /** The controller of the calling thread, if it has one. */
        @JvmStatic
        fun current(): ThreadController? {
            val looper = Looper.myLooper() ?: return null
            // The main looper always gives main, even if another controller was registered for it
            // first.
            return if (looper == Looper.getMainLooper()) main else synchronized(byLooper) { byLooper[looper] }
        }
    }
}
