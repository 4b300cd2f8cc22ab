/*
 * Drives one display object's rotation by a damped spring step, posted every 16 ms on the looper
 * of the thread that built the pendulum. setAngle moves the target and starts the step chain if it
 * is idle. Each step updates speed, then angle, writes the rotation in radians, and reposts itself
 * until the object settles. stop cancels the pending step.
 */
package motion

import kotlin.math.abs
import kotlin.math.sqrt
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObject

/**
 * Swings a display object hung from its pivot like a pendulum: its angle (degrees here, radians on
 * the object) is pulled toward the rest angle given by [setAngle] as a pendulum of the given
 * length in decimetres pulls (the angular frequency is sqrt(g / length)), and keeps the damping
 * ratio of its speed at each step of [STEP_MS] ms. It steps on its thread's looper until it
 * settles at rest or is stopped.
 */
class Pendulum(private val ob: DisplayObject) {
    /**
     * Captured at construction, so a Pendulum must be built on a looper thread and always steps
     * there.
     */
    private val thread = checkNotNull(ThreadController.current()) { "Pendulum needs a thread with a looper" }
    private val stepAction = Runnable(::step)
    private var length = 10f
    private var damping = 0.98f
    private var rest = 0f
    private var angle = Math.toDegrees(ob.rotation.toDouble()).toFloat()
    private var speed = 0f
    private var running = false

    fun setLength(value: Float) {
        length = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    /** Sets the rest angle, in degrees, and swings toward it. */
    fun setAngle(value: Float) {
        rest = value
        // When already running, only the target moves, so there is never more than one step chain.
        if (running) return
        running = true
        thread.postDelayed(stepAction, STEP_MS)
    }

    fun stop() {
        running = false
        thread.cancel(stepAction)
    }

    private fun step() {
        val dt = STEP_MS / 1000f
        val frequency = sqrt(G / (length / 10f))
        // Length 10 is 1 m, so frequency² ≈ 9.81. From 10° with rest 0, the first step gives speed
        // -1.538 and angle ≈ 9.975.
        speed = (speed - frequency * frequency * (angle - rest) * dt) * damping
        angle += speed * dt
        if (abs(angle - rest) < SETTLED && abs(speed) < SETTLED) {
            angle = rest
            speed = 0f
            running = false
        }
        ob.rotation = Math.toRadians(angle.toDouble()).toFloat()
        if (running) thread.postDelayed(stepAction, STEP_MS)
    }

    companion object {
        const val STEP_MS = 16L
        private const val G = 9.81f
        private const val SETTLED = 0.01f
    }
}
