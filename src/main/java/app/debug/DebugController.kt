/*
 * start only sets isStarted, readable but not settable from outside, and logs on every call.
 */
package app.debug

import app.window.AppWindow
import rs.core.log

/** The window's debug tools, started in debug test runs. */
class DebugController(val window: AppWindow) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        log("DebugController started")
    }
}
