/*
 * Owns one forecast panel and its layout state. getPanel, forecastPanel and getTouchArea all
 * return that same panel. The layout state is an inner class so that setPortrait can reach the
 * panel and invalidate it.
 */
package app.hud

import app.AppView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.UiControl

/** The forecast panel of [view]'s HUD, the days ahead, and the area it takes touches on. */
open class ForecastPanelController(val view: AppView) {
    private val panel = ForecastPanel()
    private val layoutState = LayoutState()

    fun getPanel(): ForecastPanel = panel

    fun forecastPanel(): ForecastPanel = panel

    fun getTouchArea(): DisplayObject = panel

    fun layoutState(): LayoutState = layoutState

    fun dispose() {
        panel.dispose()
    }

    /** The panel; the time bar attached to it scrolls the moment over the days it shows. */
    class ForecastPanel : UiControl() {
        var timeBar: TimeBarController.TimeBar? = null
            private set

        fun attachTimeBar(value: TimeBarController.TimeBar) {
            timeBar = value
        }
    }

    /** How the panel is laid out: in portrait the days stand in one row. */
    inner class LayoutState {
        var isPortrait = false
            private set

        fun setPortrait(value: Boolean) {
            // Setting the value it already has returns early, so repeated calls cause no extra
            // layout of the panel.
            if (isPortrait == value) return
            isPortrait = value
            panel.invalidate()
        }
    }
}
