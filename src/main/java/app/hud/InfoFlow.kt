package app.hud

/** The info flow of the phone HUD. */
class InfoFlow(screen: BaseHudScreen) : InfoFlowController(screen)
