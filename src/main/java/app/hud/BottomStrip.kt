/*
 * Holds the bottom strip's started flag. Only start sets it to true, and nothing here resets it.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The strip at the HUD's bottom edge; once started it shows. */
class BottomStrip : UiControl() {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
