/*
 * Tracks a touch's x speed from its last two moves, then, on fling, posts a step every 16 ms on
 * the main thread that dispatches the distance moved and slows the speed by a tenth.
 */
package rs.lib.mp.ui

import android.os.SystemClock
import rs.core.event.Signal
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MotionEvent
import kotlin.math.abs

/**
 * Scrolls on after a fling: tracks the x of a touch's moves ([startTracking], [track],
 * [endTracking]); [fling] then keeps moving at the speed the touch left with, slowing down, and
 * tells each step's move on [onScroll] until it stops or is stopped.
 */
class ScriptedScene {
    /** One step's move, in pixels. */
    class ScrollEvent(private val delta: Float) {
        fun delta(): Float = delta
    }

    val onScroll = Signal<ScrollEvent>()

    private var lastX = 0f
    private var lastTime = 0L

    /** In pixels a ms. */
    private var velocity = 0f
    private val step = Runnable(::doStep)

    fun startTracking(e: MotionEvent) {
        stop()
        lastX = e.x
        lastTime = SystemClock.uptimeMillis()
    }

    fun track(e: MotionEvent) {
        val now = SystemClock.uptimeMillis()
        // Moves in the same ms leave the speed as it was, avoiding a division by zero.
        if (now > lastTime) velocity = (e.x - lastX) / (now - lastTime)
        lastX = e.x
        lastTime = now
    }

    /** The touch left: a touch held still before it left flings nothing. */
    fun endTracking() {
        // More than 100 ms since the last move zeroes the speed, so fling does nothing.
        if (SystemClock.uptimeMillis() - lastTime > STILL_MS) velocity = 0f
    }

    fun fling() {
        if (abs(velocity) >= MIN_VELOCITY) ThreadController.main.postDelayed(step, STEP_MS)
    }

    private fun doStep() {
        onScroll.dispatch(ScrollEvent(velocity * STEP_MS))
        velocity *= FRICTION
        // Example: from 1 px/ms, steps move 16, 14.4, 12.96 px and so on; after 29 steps the speed
        // falls under 0.05 and stops, about 152 px in all.
        if (abs(velocity) >= MIN_VELOCITY) ThreadController.main.postDelayed(step, STEP_MS) else velocity = 0f
    }

    fun stop() {
        velocity = 0f
        ThreadController.main.cancel(step)
    }

    fun cancel() = stop()

    fun dispose() {
        stop()
        onScroll.removeAll()
    }

    private companion object {
        const val STEP_MS = 16L
        const val STILL_MS = 100L
        const val MIN_VELOCITY = 0.05f
        const val FRICTION = 0.9f
    }
}
