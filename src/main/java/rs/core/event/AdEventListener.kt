/*
 * Names the type string, change, that a model's change events carry.
 */
package rs.core.event

/** The type of the events that a model sends when its state changed. */
object AdEventListener {
    @JvmStatic
    fun eventType(): String = "change"
}
