/*
 * Keeps one TimeIndicator for the screen. On update it lays the indicator out again and then
 * invalidates the whole screen so the new layout is drawn. dispose releases the indicator.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** Shows the moment on the [screen]'s HUD: the time and whether it is live. */
open class TimeIndicatorController(val screen: BaseHudScreen) {
    private val timeIndicator = TimeIndicator()

    fun timeIndicator(): TimeIndicator = timeIndicator

    /** Brings the indicator up to the screen's view mode. */
    fun update() {
        timeIndicator.update()
        screen.invalidate()
    }

    fun dispose() {
        timeIndicator.dispose()
    }

    class TimeIndicator : UiControl() {
        /** Lays the indicator out again for what it shows. */
        fun update() {
            invalidate()
        }
    }
}
