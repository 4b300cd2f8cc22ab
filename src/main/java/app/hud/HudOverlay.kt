package app.hud

import rs.lib.mp.ui.UiControl

/** A layer over the HUD that covers it while a dialog of the landscape is open. */
class HudOverlay : UiControl()
