/*
 * Sets the report_weather HUD icon. A click only logs a line through p under the
 * ReportWeatherButton tag.
 */
package app.hud

import app.AppView
import rs.core.p
import uikit.Button

/** The HUD button of [view] that opens the weather report form, which is not in the app. */
class ReportWeatherButton(val view: AppView) : Button() {
    init {
        setHudIcon("report_weather")
        onClick.add { p("ReportWeatherButton", "the weather report form is not in the app") }
    }
}
