package app.hud

import layout.HorizontalLayout
import rs.lib.mp.ui.UiContainer

/** The row of the landscape's action buttons, centred on a point of the HUD. */
class LandscapeActionsController {
    private val buttons = UiContainer(HorizontalLayout()).apply { setAutoSize(true) }

    fun buttons(): UiContainer = buttons

    /** Centres the row on [centerX], its top at [top]. */
    fun setPosition(centerX: Int, top: Float) {
        buttons.validate()
        buttons.x = centerX - buttons.width / 2f
        buttons.y = top
    }
}
