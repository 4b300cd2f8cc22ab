/*
 * Subclasses supply update and may hook doStart. start records the start time, calls doStart and
 * steps at once. Each step reposts itself on the same thread until the fraction reaches 1; then
 * running is cleared and the listeners are told. start and cancel both drop any pending step
 * first, so only one chain of steps runs.
 */
package animation

import android.os.SystemClock
import rs.core.thread.ThreadController

/**
 * Runs over its duration on the clock of the thread it was made on, stepping about every
 * [STEP_MS] through that thread's looper, and tells its listeners when it reaches the end.
 * A cancelled animation stops where it is and tells nobody.
 */
abstract class Animation {
    private val thread = checkNotNull(ThreadController.current()) { "Animation needs a thread with a looper" }
    private val listeners = ArrayList<AnimationListener>()
    private val stepAction = Runnable(::step)
    private var duration = 0L
    private var startMs = 0L
    private var running = false

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun isRunning(): Boolean = running

    fun addListener(listener: AnimationListener) {
        listeners.add(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    /** Starts from the beginning, also when already running. */
    fun start() {
        thread.cancel(stepAction)
        running = true
        startMs = SystemClock.uptimeMillis()
        doStart()
        step()
    }

    fun cancel() {
        running = false
        thread.cancel(stepAction)
    }

    private fun step() {
        val elapsed = SystemClock.uptimeMillis() - startMs
        // A duration of 0 or less gives fraction 1 on the first step, so update(1) runs once with
        // no division by zero; duration 200 at elapsed 50 gives 0.25.
        val fraction = if (elapsed >= duration) 1f else elapsed.toFloat() / duration
        update(fraction)
        if (fraction < 1f) {
            thread.postDelayed(stepAction, STEP_MS)
            return
        }
        running = false
        // Iterates over a copy, so a listener may add or remove listeners, or restart this
        // animation, while it is being told.
        for (listener in ArrayList(listeners)) listener.onAnimationEnd(this)
    }

    /** Called when the animation starts, before its first step. */
    protected open fun doStart() {
    }

    /** Shows the animation at [fraction] of its duration, 0 to 1. */
    protected abstract fun update(fraction: Float)

    companion object {
        const val STEP_MS = 16L
    }
}
