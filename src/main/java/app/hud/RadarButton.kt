package app.hud

import app.AppView
import uikit.Button

/** The HUD button of [view] that opens the radar map. */
class RadarButton(val view: AppView) : Button()
