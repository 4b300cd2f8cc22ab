package nav

import rs.core.log
import rs.core.thread.ThreadController
import java.util.concurrent.atomic.AtomicInteger

/** The app's threads and main-thread check, its clock, seeds and counter, and a call log. */
object Diagnostics {
    private val counter = AtomicInteger()

    @JvmStatic
    fun getInstance(): Diagnostics = this

    fun instance(): Diagnostics = this

    fun getThreadChecker(): Diagnostics = this

    /** Fails unless called on the main thread. */
    fun check() = ThreadController.main.assertThread()

    fun mainThread(): ThreadController = ThreadController.main

    fun getMainThreadController(): ThreadController = ThreadController.main

    fun threadController(): ThreadController = ThreadController.main

    val uiThread: ThreadController
        get() = ThreadController.main

    fun getWorkerThreadController(): ThreadController = ThreadController.worker

    /** The background thread that reads the database. */
    @JvmStatic
    fun getLooper(): ThreadController = ThreadController.worker

    /** The calling thread's controller, if it has one. */
    fun getThreadController(): ThreadController? = ThreadController.current()

    fun currentThreadId(): Long = Thread.currentThread().id

    fun currentTimeMs(): Long = System.currentTimeMillis()

    fun currentTimeMillis(): Long = currentTimeMs()

    fun now(): Long = currentTimeMs()

    /** A seed that differs from call to call. */
    fun randomSeed(): Long = System.nanoTime()

    fun seed(): Long = randomSeed()

    /** 1, 2, 3... over the app's run, on any thread. */
    @JvmStatic
    fun nextNumber(): Int = counter.incrementAndGet()

    /** Logs the calling method. */
    fun logCall() {
        val caller = Throwable().stackTrace[1]
        log("${caller.className}.${caller.methodName}()")
    }
}
