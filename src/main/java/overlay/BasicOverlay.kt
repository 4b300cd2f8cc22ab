/*
 * Starts open; close clears the flag, and subclasses may extend close.
 */
package overlay

/** A panel shown over the stage's user interface until closed. */
open class BasicOverlay {
    var isOpen = true
        private set

    open fun close() {
        isOpen = false
    }
}
