/*
 * Stores the top inset and calls invalidate only on a real change.
 */
package header

import rs.lib.mp.ui.UiControl

/** The band at the top of the HUD in portrait: the location's name and the time, below the top inset. */
open class Header : UiControl() {
    var topInset = 0f
        private set

    fun setTopInset(value: Float) {
        // An equal value returns early, so repeating the same inset triggers nothing.
        if (topInset == value) return
        topInset = value
        invalidate()
    }
}
