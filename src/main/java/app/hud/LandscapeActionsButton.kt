package app.hud

import uikit.Button

/** The HUD button that opens the landscape's own actions. */
class LandscapeActionsButton : Button()
