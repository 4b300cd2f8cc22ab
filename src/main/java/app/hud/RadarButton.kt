package app.hud

import uikit.Button

/** The HUD button that opens the radar map. */
class RadarButton : Button()
