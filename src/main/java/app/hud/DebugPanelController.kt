/*
 * Tracks whether the debug panel is attached. attach and detach only flip the flag, in any order
 * and any number of times.
 */
package app.hud

import app.AppView

/** The debug panel of [view]'s HUD: attached while the screen lives. */
class DebugPanelController(val view: AppView) {
    var isAttached = false
        private set

    fun attach() {
        isAttached = true
    }

    fun detach() {
        isAttached = false
    }
}
