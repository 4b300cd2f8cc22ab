/*
 * Runs a repeating random timer on one ThreadController and turns each strike into timed signal
 * dispatches. Every post goes to the thread that start captured, so listeners run there.
 */
package thunder

import rs.core.event.Signal
import rs.core.thread.ThreadController
import util.RandomUtil

/**
 * The bolts of a thunderstorm, on the thread that starts it: while started, a bolt strikes every
 * 2 to 12 s. Each is created ([onBoltCreate]), flashes [FLASH_DELAY_MS] later ([onBoltFlashStart]),
 * ticks every [TICK_MS] while it flashes ([onBoltTick]) and is finished after [FLASH_MS]
 * ([onBoltFinish]). Stopping strikes no more bolts; those already struck run to their finish.
 */
class BoltEventsDispatcher {
    val onBoltCreate = Signal<BoltEvent>()
    val onBoltFlashStart = Signal<BoltEvent>()
    val onBoltTick = Signal<BoltEvent>()
    val onBoltFinish = Signal<BoltEvent>()

    private var thread: ThreadController? = null
    private var count = 0
    /**
     * A single Runnable instance, so stop can cancel the pending strike. Each run queues the next
     * one.
     */
    private val strike = Runnable {
        strike()
        scheduleStrike()
    }

    fun start() {
        // A second start is ignored. start throws when the calling thread has no ThreadController.
        if (thread != null) return
        thread = checkNotNull(ThreadController.current())
        scheduleStrike()
    }

    fun stop() {
        thread?.cancel(strike)
        thread = null
    }

    private fun scheduleStrike() {
        // Does nothing after stop, including when a listener stops the dispatcher during
        // onBoltCreate, so no further strike is queued.
        thread?.postDelayed(strike, RandomUtil.randomBetween(2000f, 12000f).toLong())
    }

    private fun strike() {
        // Held locally so the flash, ticks and finish still post after stop clears the field.
        val thread = checkNotNull(thread)
        val x = RandomUtil.randomBetween(-1f, 1f)
        val event = BoltEvent(Bolt("bolt${++count}", x, RandomUtil.randomBetween(0f, 0.2f)))
        onBoltCreate.dispatch(event)
        thread.postDelayed({
            onBoltFlashStart.dispatch(event)
            // Posts at offsets of 50, 100, 150, 200 and 250 ms after the flash starts: five ticks,
            // then the finish at 300 ms.
            for (t in TICK_MS until FLASH_MS step TICK_MS) {
                thread.postDelayed({ onBoltTick.dispatch(event) }, t)
            }
            thread.postDelayed({ onBoltFinish.dispatch(event) }, FLASH_MS)
        }, FLASH_DELAY_MS)
    }

    private companion object {
        const val FLASH_DELAY_MS = 200L
        const val FLASH_MS = 300L
        const val TICK_MS = 50L
    }
}
