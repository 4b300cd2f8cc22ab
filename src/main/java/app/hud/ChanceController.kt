/*
 * Owns one chance view. It is created with the controller, handed out by chanceView and disposed
 * with it.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The chance of rain or snow on the [screen]'s HUD, in its view. */
class ChanceController(val screen: BaseHudScreen) {
    private val view = ChanceView()

    fun chanceView(): ChanceView = view

    fun dispose() {
        view.dispose()
    }

    class ChanceView : UiControl()
}
