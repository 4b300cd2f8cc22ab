/*
 * Keeps each posted Runnable under its task, so cancel can withdraw it and tell the task it was
 * cancelled.
 */
package time

import rs.core.thread.ThreadController

/** Runs [DelayedTask]s after their delay on the thread it was made on. */
class Timer {
    private val thread = checkNotNull(ThreadController.current()) { "Timer needs a thread with a looper" }
    private val pending = HashMap<DelayedTask, Runnable>()

    fun schedule(task: DelayedTask) {
        val action = Runnable {
            // Removed first, so a cancel from inside run finds nothing and does not call run a
            // second time.
            pending.remove(task)
            task.run(false)
        }
        pending[task] = action
        thread.postDelayed(action, task.delayMs)
    }

    /** A pending task is dropped and told so; one already run is left alone. */
    fun cancel(task: DelayedTask) {
        val action = pending.remove(task) ?: return
        thread.cancel(action)
        task.run(true)
    }

    /** Cancels every pending task. */
    fun dispose() = pending.keys.toList().forEach(::cancel)
}
