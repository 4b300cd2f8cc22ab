/*
 * Places the alert view at its open or closed x, chosen by the active flag. Each setter stores its
 * x and re-places the view at once. Both x values start at 0.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The weather alert slid in at the HUD's side while one is active, out past the edge when not. */
class FullScreenAlertController {
    private val view = UiControl()
    private var active = false
    private var openX = 0
    private var closedX = 0

    fun alertView(): UiControl = view

    fun isActive(): Boolean = active

    fun setOpenX(value: Int) {
        openX = value
        place()
    }

    fun setClosedX(value: Int) {
        closedX = value
        place()
    }

    private fun place() {
        view.x = (if (active) openX else closedX).toFloat()
    }

    fun dispose() {
        view.dispose()
    }
}
