/*
 * Runs an actor script for a fixed span of ticker time: starting subscribes to the ticker, each
 * tick adds its delta to a running total, and finishing unsubscribes again.
 */
package script

import context.Ticker
import rs.lib.mp.gl.actor.ActorScript

/**
 * A script that lasts [durationMs] on its ticker ([setTicker]): it finishes once the ticker has
 * counted that much time since it started, or when it is cancelled.
 */
class ActivityScript(private val durationMs: Long) : ActorScript(null) {
    private lateinit var ticker: Ticker
    private var elapsedMs = 0L

    /**
     * Must be called before the script starts, because doStart reads the lateinit ticker.
     */
    fun setTicker(ticker: Ticker) {
        this.ticker = ticker
    }

    override fun doStart() {
        ticker.onTick.add(::onTick)
    }

    private fun onTick(dt: Long) {
        elapsedMs += dt
        // Example: with 1000 ms and ticks of 400 ms, the total goes 400, 800, 1200, so the script
        // finishes on the third tick.
        if (elapsedMs >= durationMs) finish()
    }

    override fun cancel() {
        super.cancel()
        finish()
    }

    override fun doFinish() {
        super.doFinish()
        ticker.onTick.remove(::onTick)
    }
}
