/*
 * Gathers process-wide helpers behind one object. The many thread accessors all resolve to
 * ThreadController's main or worker instances, and the time and seed getters read the system
 * clocks. nextNumber keeps its counter in OptionsStorage, so the numbering carries on across
 * restarts. Apart from that stored counter, the object holds no state of its own.
 */
package nav

import rs.core.log
import rs.core.thread.ThreadController
import yo.core.options.OptionsStorage

/** The app's threads and main-thread check, its clock, seeds and counter, and a call log. */
object Diagnostics {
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

    /** 1, 2, 3... over the app's life (the last is kept in the options), on any thread. */
    @JvmStatic
    @Synchronized
    fun nextNumber(): Int = (OptionsStorage.getLong(NUMBER, 0L) + 1).also { OptionsStorage.setLong(NUMBER, it) }.toInt()

    /**
     * Options key of the counter; renaming it restarts the numbering at 1, because a missing key
     * reads as 0.
     */
    private const val NUMBER = "diagnostics_number"

    /** Logs the calling method. */
    fun logCall() {
        // Index 0 of this trace is logCall itself, so index 1 is the frame of whoever called it.
        val caller = Throwable().stackTrace[1]
        log("${caller.className}.${caller.methodName}()")
    }
}
