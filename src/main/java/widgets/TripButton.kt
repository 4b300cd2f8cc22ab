/*
 * Keeps the button's expanded state and asks for a redraw when that state changes.
 */
package widgets

import app.window.MomentModel
import rs.lib.mp.ui.UiControl

/** The button under the inspector that unfolds the day's details of [content]; wider when expanded. */
class TripButton(val content: MomentModel) : UiControl() {
    private var expanded = false

    fun setExpanded(value: Boolean) {
        // Returning on an unchanged value avoids a needless invalidate.
        if (expanded == value) return
        expanded = value
        invalidate()
    }
}
