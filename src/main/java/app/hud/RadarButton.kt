/*
 * Sets the radar HUD icon. A click only logs a line through p under the RadarButton tag.
 */
package app.hud

import app.AppView
import rs.core.p
import uikit.Button

/** The HUD button of [view] that opens the radar map, which is not in the app. */
class RadarButton(val view: AppView) : Button() {
    init {
        setHudIcon("radar")
        onClick.add { p("RadarButton", "the radar map is not in the app") }
    }
}
