package app.hud

import rs.lib.mp.ui.UiControl

/** A panel shown under the forecast on wide screens; it fades with the HUD. */
class ExtraPanel : UiControl()
