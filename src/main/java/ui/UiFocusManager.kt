/*
 * Passes a stage event to focused only when that control is on stage and enabled. The result is
 * then the event's consumed flag after motion.
 */
package ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsEvent

/** Which control of the stage's user interface has the input focus. */
class UiFocusManager {
    /** The focused control; it gets the events the stage passes on. */
    var focused: DisplayObject? = null

    /** Gives [e] to the focused control; true when one took it. */
    fun processEvent(e: RsEvent): Boolean {
        val target = focused ?: return false
        if (!target.isOnStage || !target.isEnabled) return false
        target.motion(e)
        return e.consumed
    }
}
