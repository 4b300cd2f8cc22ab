package app.hud

import uikit.Button

/** The HUD button that opens the weather report form. */
class ReportWeatherButton : Button()
