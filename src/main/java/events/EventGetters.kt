/*
 * Kotlin extension getters for Java callers; getName, getId and getType all return the same type
 * string.
 */
package events

/** The event's type, sender and value, as the Java-style callers read them. */
fun EventBus.Event.getName(): String = type

fun EventBus.Event.getId(): String = type

fun EventBus.Event.getType(): String = type

fun EventBus.Event.getSender(): village.ScriptSpineActor? = sender

fun EventBus.Event.getValue(): Int = value
