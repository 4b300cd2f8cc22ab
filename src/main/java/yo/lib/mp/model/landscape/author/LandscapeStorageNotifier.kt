/*
 * Keeps one shared dispatcher that listeners subscribe to; dispatchMajorChange fires it with no
 * payload, so listeners learn only that a change happened.
 */
package yo.lib.mp.model.landscape.author

import rs.core.event.EventDispatcher

/** Tells those who list the user's landscapes that their storage changed. */
object LandscapeStorageNotifier {
    /** The storage changed as a whole: its folder is gone, or another one was given. */
    val onMajorChange = EventDispatcher()

    fun dispatchMajorChange() = onMajorChange.dispatch()
}
