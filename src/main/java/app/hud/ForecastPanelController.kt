package app.hud

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.UiControl

/** The forecast panel of the [screen]'s HUD, the days ahead, and the area it takes touches on. */
class ForecastPanelController(val screen: BaseHudScreen) {
    private val panel = UiControl()

    fun getPanel(): UiControl = panel

    fun getTouchArea(): DisplayObject = panel
}
