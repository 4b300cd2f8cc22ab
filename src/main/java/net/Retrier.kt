/*
 * Keeps one Runnable that wraps the retry callback, so the main-thread cancel can remove it, and a
 * delay that grows from call to call.
 */
package net

import rs.core.p
import rs.core.thread.ThreadController

/**
 * Runs [retry] again after a failure, on the main thread: [scheduleRetry] waits 5 s the first
 * time and twice as long each time after, up to 5 min; [cancel] drops the pending retry and starts
 * the waits over. Nothing is scheduled while disabled.
 */
class Retrier(private val retry: () -> Unit) {
    var name = "Retrier"
    private var enabled = false
    private var delayMs = FIRST_DELAY_MS
    private val run = Runnable { retry() }

    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) cancel()
    }

    fun scheduleRetry() {
        if (!enabled) return
        p("$name: retry in $delayMs ms")
        // Cancelling first keeps at most one retry pending.
        ThreadController.main.cancel(run)
        ThreadController.main.postDelayed(run, delayMs)
        // The delays run 5, 10, 20, 40, 80 and 160 s, then stay at 300 s until cancel resets them.
        delayMs = minOf(delayMs * 2, MAX_DELAY_MS)
    }

    fun cancel() {
        ThreadController.main.cancel(run)
        delayMs = FIRST_DELAY_MS
    }

    private companion object {
        const val FIRST_DELAY_MS = 5_000L
        const val MAX_DELAY_MS = 300_000L
    }
}
