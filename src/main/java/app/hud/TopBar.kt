package app.hud

/** The HUD's top bar, as the phone screen names it. */
typealias TopBar = uikit.TopBar
