/*
 * Keeps subscriptions in a list that is replaced, never changed in place, on each subscribe or
 * unsubscribe, and keeps sticky events in a map by type. post walks the list as it stood when
 * delivery began and skips entries removed meanwhile. subscribe delivers a stored sticky event
 * straight away. Listeners are compared by identity and may implement either listener interface.
 */
package events

import village.ScriptSpineActor

/**
 * The village's event bus: scripts subscribe to event types and post events to the others. A
 * persistent (sticky) event is also kept, one per type, until it is stopped: it tells whether that
 * state holds (isActive) and reaches listeners that subscribe later. Listeners subscribed or
 * removed while an event is delivered take effect from the next event.
 */
class EventBus {
    /**
     * An event of [type] sent by the script [sender]; [value] is a code or answer (1 yes, 0 no).
     * A [persistent] or [bubbles] event stays on the bus as a state until stopped.
     */
    open class Event(
        val type: String,
        val sender: ScriptSpineActor?,
        val value: Int = 0,
        val persistent: Boolean = false,
        val bubbles: Boolean = false
    ) {
        /** A [sticky] event stays on the bus (as [persistent]). */
        constructor(type: String, sender: ScriptSpineActor?, value: Int = 0, sticky: Boolean) : this(type, sender, value, persistent = sticky)

        val name: String get() = type
        val actor: ScriptSpineActor? get() = sender
        val source: ScriptSpineActor? get() = sender
        val activity: ScriptSpineActor? get() = sender
        val code: Int get() = value
        /**
         * bubbles counts as sticky too, so either flag stores the event on post.
         */
        val isSticky: Boolean get() = persistent || bubbles

        override fun toString() = "Event(type=$type, sender=$sender, value=$value)"
    }

    /** Gets the events of the types it subscribed to. */
    interface EventListener {
        fun onEvent(event: Any?)
    }

    /** Gets the events of the types it subscribed to, typed. */
    fun interface Listener<T> {
        fun onEvent(event: T)
    }

    /**
     * Pairs a type with a listener of either interface, kept as Any.
     */
    private class Subscription(val type: String, val listener: Any)

    /**
     * Replaced on every change, so a running post keeps iterating its own snapshot.
     */
    private var subscriptions = ArrayList<Subscription>()
    /**
     * Holds one stored event per type; a later sticky post of the same type replaces it.
     */
    private val states = LinkedHashMap<String, Event>()

    /** [listener] gets the events of [type]; a persistent one already posted reaches it at once. */
    fun subscribe(type: String, listener: EventListener) = put(type, listener)

    fun subscribe(type: String, listener: Listener<Event>) = put(type, listener)

    fun register(type: String, listener: EventListener) = put(type, listener)

    fun register(type: String, listener: Listener<Event>) = put(type, listener)

    fun addListener(type: String, listener: EventListener) = put(type, listener)

    fun addListener(type: String, listener: Listener<Event>) = put(type, listener)

    private fun put(type: String, listener: Any) {
        /**
         * A listener already subscribed to this type, compared by identity, is not added again and
         * gets no second replay.
         */
        if (subscriptions.any { it.type == type && it.listener === listener }) return
        subscriptions = ArrayList(subscriptions).apply { add(Subscription(type, listener)) }
        /**
         * A subscribe made during a sticky post still gets that event here, because the event was
         * stored before delivery began.
         */
        states[type]?.let { deliver(listener, it) }
    }

    /** [listener] gets no more events of any type. */
    fun unsubscribe(listener: Any) {
        subscriptions = ArrayList(subscriptions.filter { it.listener !== listener })
    }

    fun unregister(listener: Any) = unsubscribe(listener)

    fun unregisterAll(listener: Any) = unsubscribe(listener)

    fun removeListener(listener: Any) = unsubscribe(listener)

    /** [listener] gets no more events of [type]. */
    fun unregister(type: String, listener: Any) {
        // Keeps every entry unless both the type and the listener match.
        subscriptions = ArrayList(subscriptions.filter { it.type != type || it.listener !== listener })
    }

    /** Delivers [event] to the listeners of its type, in the order they subscribed. */
    fun post(event: Event) {
        // Stored before delivery, so listeners see isActive as true while they handle the event.
        if (event.isSticky) states[event.type] = event
        val current = subscriptions
        for (s in current) {
            if (s.type != event.type) continue
            // The list is searched only when it changed during delivery. If A's handler
            // unsubscribes B, B misses this event; a listener that A adds is not in the snapshot
            // and waits for the next post.
            if (current !== subscriptions && subscriptions.none { it === s }) continue
            deliver(s.listener, event)
        }
    }

    fun send(event: Event) = post(event)

    fun dispatch(event: Event) = post(event)

    @Suppress("UNCHECKED_CAST")
    private fun deliver(listener: Any, event: Event) {
        // An object that implements both interfaces is called as an EventListener; any other
        // object is ignored.
        when (listener) {
            is EventListener -> listener.onEvent(event)
            is Listener<*> -> (listener as Listener<Event>).onEvent(event)
        }
    }

    /** The persistent event of [type] no longer holds. */
    fun stop(type: String) {
        // Stops replay to later subscribers; nothing is sent to current ones.
        states.remove(type)
    }

    fun clearEvent(type: String) = stop(type)

    fun clearState(type: String) = stop(type)

    fun remove(type: String) = stop(type)

    fun cancel(type: String) = stop(type)

    /** Whether a persistent event of [type] holds. */
    fun isActive(type: String): Boolean = states.containsKey(type)

    fun hasState(type: String): Boolean = isActive(type)

    fun hasListeners(type: String): Boolean = isActive(type)
}
