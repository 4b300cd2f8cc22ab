package app.hud

import app.AppView
import uikit.Button

/** The HUD button of [view] that opens the weather report form. */
class ReportWeatherButton(val view: AppView) : Button()
