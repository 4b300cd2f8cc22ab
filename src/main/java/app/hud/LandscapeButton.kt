package app.hud

import uikit.Button

/** The HUD button that opens the landscape picker. */
class LandscapeButton : Button()
