/*
 * Stores listeners as entries keyed by the listener object. The list is replaced rather than
 * changed, so a dispatch walks the snapshot it began with. Typed adds, once-adds and all the alias
 * names end in put. EventDispatcher reuses the same signal with listeners that take no argument.
 */
package rs.core.event

/** Receives the values a [Signal] dispatches. */
fun interface SignalListener<in T> {
    fun onEvent(value: T)
}

typealias EventListener<T> = SignalListener<T>

/** A signal of events, as the display tree's input and animation controllers dispatch them. */
typealias EventSignal = Signal<Event>

/** A signal whose values nobody types. */
fun Signal(): Signal<Any?> = Signal<Any?>()

/**
 * Listeners called in the order they were added. A listener may be a [SignalListener] or a Kotlin
 * function (a function reference removes what an equal reference added). Listeners added or
 * removed while dispatching take effect from the next dispatch, except that a removed listener is
 * not called any more.
 */
open class Signal<T> {
    // key is what remove and has compare with equals; call wraps the listener as an untyped call.
    private class Entry(val key: Any, val call: (Any?) -> Unit, val once: Boolean)

    private var entries = ArrayList<Entry>()

    internal fun put(key: Any, once: Boolean, call: (Any?) -> Unit) {
        /**
         * Adding a key that is already present is ignored, and the entry keeps its first once
         * flag.
         */
        if (entries.any { it.key == key }) return
        /**
         * Copies, then adds, so a dispatch in progress keeps its old list.
         */
        entries = ArrayList(entries).apply { add(Entry(key, call, once)) }
    }

    @Suppress("UNCHECKED_CAST")
    fun add(listener: SignalListener<T>) = put(listener, false) { listener.onEvent(it as T) }

    @Suppress("UNCHECKED_CAST")
    fun add(listener: (T) -> Unit) = put(listener, false) { listener(it as T) }

    @Suppress("UNCHECKED_CAST")
    fun once(listener: SignalListener<T>) = put(listener, true) { listener.onEvent(it as T) }

    @Suppress("UNCHECKED_CAST")
    fun once(listener: (T) -> Unit) = put(listener, true) { listener(it as T) }

    fun addListener(listener: SignalListener<T>) = add(listener)
    fun addListener(listener: (T) -> Unit) = add(listener)
    fun listen(listener: (T) -> Unit) = add(listener)
    fun subscribe(listener: SignalListener<T>) = add(listener)
    fun subscribe(listener: (T) -> Unit) = add(listener)
    fun onceListener(listener: SignalListener<T>) = once(listener)
    fun listenOnce(listener: (T) -> Unit) = once(listener)

    fun remove(listener: Any) {
        // An absent listener leaves the list as it is, with no copy made.
        if (entries.none { it.key == listener }) return
        entries = ArrayList(entries).apply { removeAll { it.key == listener } }
    }

    fun removeListener(listener: Any) = remove(listener)
    fun unlisten(listener: Any) = remove(listener)
    fun detach(listener: Any) = remove(listener)

    fun removeAll() {
        entries = ArrayList()
    }

    fun has(listener: Any): Boolean = entries.any { it.key == listener }

    fun dispatch(value: T) {
        val current = entries
        for (entry in current) {
            // This applies only when the list was replaced during this dispatch. An entry missing
            // from the current list was removed, so it is skipped.
            if (current !== entries && entries.none { it === entry }) continue
            // Removed before the call, so a dispatch from inside the listener cannot call it
            // twice.
            if (entry.once) remove(entry.key)
            entry.call(value)
        }
    }
}

/** Listens to an [EventDispatcher]. */
fun interface ActionListener {
    fun onEvent()
}

/** A signal without a value. */
class EventDispatcher {
    private val signal = Signal<Any?>()

    /**
     * The listener itself is the key, so remove with the same instance takes it off.
     */
    fun add(listener: ActionListener) = signal.put(listener, false) { listener.onEvent() }
    fun add(listener: () -> Unit) = signal.put(listener, false) { listener() }
    fun addListener(listener: ActionListener) = add(listener)
    fun addCallback(listener: () -> Unit) = add(listener)
    fun remove(listener: Any) = signal.remove(listener)
    fun removeCallback(listener: Any) = remove(listener)
    fun removeListener(listener: Any) = remove(listener)
    fun has(listener: Any): Boolean = signal.has(listener)
    /**
     * The value is null, and the wrappers ignore it.
     */
    fun dispatch() = signal.dispatch(null)
    fun emit() = dispatch()
}
