/*
 * Adds up frame steps and broadcasts each one; the total is updated before dispatch, so listeners
 * see the new total.
 */
package context

import rs.core.event.Signal

/** Counts the renderer's frames: [onTick] gets each frame's time step, in ms. */
class Ticker {
    val onTick = Signal<Long>()

    /** The time ticked so far, in ms. */
    var time = 0L
        private set

    fun tick(dt: Long) {
        time += dt
        onTick.dispatch(dt)
    }
}
