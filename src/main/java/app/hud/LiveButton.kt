package app.hud

/** The live button of the phone HUD. */
class LiveButton(screen: BaseHudScreen) : LiveButtonController(screen)
