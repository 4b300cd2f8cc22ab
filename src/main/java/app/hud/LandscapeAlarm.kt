/*
 * Stores the compact and two-line flags. Each change invalidates the alarm so that a later layout
 * uses them. update calls validate.
 */
package app.hud

import app.AppView
import rs.core.event.Signal
import rs.lib.mp.ui.UiControl

/**
 * The landscape's alarm panel of [view]'s HUD: in compact mode one line, or two when there is room
 * and it fits; [onChange] tells when what it shows changed.
 */
class LandscapeAlarm(val view: AppView) : UiControl() {
    val onChange = Signal<Any?>()
    private var compactMode = false
    private var twoLines = false

    fun setCompactMode(value: Boolean) {
        compactMode = value
        invalidate()
    }

    fun setTwoLines(value: Boolean) {
        twoLines = value
        invalidate()
    }

    /** Whether its text fits two lines: only the compact mode breaks it in two. */
    fun fitsTwoLines(): Boolean = compactMode

    fun update() {
        validate()
    }
}
