/*
 * Queues a wait of the set delay in milliseconds, then moves the script on. setDelay(5) waits 5000
 * ms, and without setDelay the wait is 0.
 */
package app.pasture

import village.ScriptSpineActor

/** The cow stands a while, [setDelay] seconds, where it is. */
class WakeTimer : ScriptSpineActor("wakeTimer") {
    private var delaySeconds = 0

    fun setDelay(seconds: Int) {
        delaySeconds = seconds
    }

    override fun onStart() {
        addWait(delaySeconds * 1000L)
        advanceScript()
    }
}
