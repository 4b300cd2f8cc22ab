/*
 * Checks EventBus delivery by type. Listeners get only events of the type they subscribed to, a
 * persistent event stays active and reaches later subscribers until it is stopped, and an
 * unsubscribed listener gets nothing more.
 */
package events

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventBusTest {
    private class Recorder : EventBus.EventListener {
        val got = ArrayList<String>()

        override fun onEvent(event: Any?) {
            // Records each event as type=value, after casting it to EventBus.Event.
            got.add((event as EventBus.Event).type + "=" + event.value)
        }
    }

    @Test
    fun eventsReachTheSubscribersOfTheirTypeAndStickyOnesAlsoLaterSubscribers() {
        val bus = EventBus()
        val early = Recorder()
        val typed = ArrayList<Int>()
        bus.subscribe("rain", early)
        bus.subscribe("rain", EventBus.Listener<EventBus.Event> { typed.add(it.value) })
        bus.post(EventBus.Event("rain", null, 1))
        bus.post(EventBus.Event("snow", null, 2))
        assertEquals(listOf("rain=1"), early.got)
        assertEquals(listOf(1), typed)
        // A plain event is not kept once it has been posted.
        assertFalse(bus.isActive("rain"))

        bus.post(EventBus.Event("fishing", null, 3, persistent = true))
        assertTrue(bus.isActive("fishing"))
        val late = Recorder()
        bus.subscribe("fishing", late)
        assertEquals(listOf("fishing=3"), late.got)

        bus.stop("fishing")
        assertFalse(bus.isActive("fishing"))
        val later = Recorder()
        bus.subscribe("fishing", later)
        assertEquals(emptyList<String>(), later.got)

        bus.unsubscribe(early)
        bus.post(EventBus.Event("rain", null, 4))
        assertEquals(listOf("rain=1"), early.got)
        // The typed listener still gets event 4, since unsubscribe removed only early.
        assertEquals(listOf(1, 4), typed)
    }
}
