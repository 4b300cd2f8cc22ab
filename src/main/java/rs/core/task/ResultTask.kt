/*
 * Finishes at once if result is already finished; otherwise it listens for that finish, starting
 * result if needed.
 */
package rs.core.task

/**
 * Waits for [result], a load started elsewhere (started here if it isn't yet), and finishes when it
 * does, whatever its outcome: who waits reads the outcome from [result].
 */
class ResultTask(private val result: Task) : Task2() {
    override fun doStart() {
        if (result.isFinished) {
            done()
            return
        }
        // Added before result is started, so a synchronous finish is heard. The isRunning check
        // skips a task that has already ended.
        result.onFinishSignal.add { _: TaskEvent -> if (isRunning) done() }
        if (!result.isStarted) result.start()
    }
}
