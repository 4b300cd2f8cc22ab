/*
 * Cycles through a list of ids that is read anew on every call, so changes to the list take effect
 * at the next step.
 */
package yo.lib.mp.model

import rs.core.event.EventDispatcher

/**
 * Picks the landscape a location bound to "#random" shows: [currentId], one of [ids], moves on to
 * the next each time it is seen ([seeCurrent]) after [SWITCH_MS]; [onSwitch] tells when it moved.
 */
class RandomController(private val ids: () -> List<String>) {
    val onSwitch = EventDispatcher()

    var currentId: String? = null
        private set

    private var seenAt = 0L

    /** The current landscape is shown now: the next is picked if it was seen long enough ago. */
    fun seeCurrent() {
        val now = System.currentTimeMillis()
        val list = ids()
        if (currentId != null && now - seenAt < SWITCH_MS || list.isEmpty()) return
        seenAt = now
        // indexOf gives -1 when there is no pick or the id is no longer listed, so the first id is
        // taken; in [a, b, c] b moves to c and c wraps to a.
        val next = list[(list.indexOf(currentId) + 1) % list.size]
        if (next == currentId) return
        currentId = next
        onSwitch.dispatch()
    }

    companion object {
        const val SWITCH_MS = 60 * 60 * 1000L
    }
}
