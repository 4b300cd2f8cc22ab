package app.hud

/** The landscape view buttons of the phone HUD. */
class ViewButtons(screen: BaseHudScreen) : LandscapeViewButtonsController(screen)
