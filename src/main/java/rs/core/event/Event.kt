/*
 * Base event types for Signal. Event carries a type and data, DeltaEvent also exposes its delta as
 * data, and a handler can mark an event consumed.
 */
package rs.core.event

/** What a signal dispatches: a type, optional data, and a flag a handler sets to stop others. */
open class Event @JvmOverloads constructor(@JvmField val type: String? = null, @JvmField var data: Any? = null) {
    /**
     * Starts false; consume() sets it, and nothing here resets it.
     */
    @JvmField
    var consumed = false

    /** Stops the handlers after this one. */
    fun consume() {
        consumed = true
    }
}

/** Tells listeners what changed: [delta] describes the change. */
open class DeltaEvent(type: String?, val delta: Any?) : Event(type, delta)

/** An event carrying [data]. */
open class DataEvent(type: String?, data: Any?) : Event(type, data)

/** An event, as signal listeners name it. */
typealias SignalEvent = Event
