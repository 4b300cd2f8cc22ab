package app.hud

import uikit.Button

/** The HUD button that opens the weather alert, opening it full screen. */
class FullScreenAlertButton : Button()
