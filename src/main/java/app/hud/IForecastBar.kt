package app.hud

/** The time indicator of the phone HUD. */
class IForecastBar(screen: BaseHudScreen) : TimeIndicatorController(screen)
