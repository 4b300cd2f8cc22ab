/*
 * Owns the glass view. setTop sets its y, and dispose disposes the view that the getter hands out.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The glass under the HUD's controls, from its top down, keeping the landscape readable. */
class GlassController {
    private val view = UiControl()

    fun glassView(): UiControl = view

    fun setTop(value: Float) {
        view.y = value
    }

    fun dispose() {
        view.dispose()
    }
}
