package app.hud

import app.AppView
import uikit.Button

/** The HUD button of [view] that opens the weather alert, full screen. */
class FullScreenAlertButton(val view: AppView) : Button()
