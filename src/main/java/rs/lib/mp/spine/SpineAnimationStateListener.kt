package rs.lib.mp.spine

/**
 * Hears a native animation state's events. [onEvent] gets the state, the event type (0 start,
 * 1 interrupt, 2 end, 3 complete, 4 dispose, 5 an animation event), the entry and the animation
 * event's name ("" for the other types). [rendererHash] is the renderer hash of the wrappers made
 * for it.
 */
class SpineAnimationStateListener(val rendererHash: Int, val onEvent: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)
