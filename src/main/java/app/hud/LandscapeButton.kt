package app.hud

import app.AppView
import uikit.Button

/** The HUD button of [view] that opens the landscape picker. */
class LandscapeButton(val view: AppView) : Button() {
    init {
        setHudIcon("landscape")
    }
}
