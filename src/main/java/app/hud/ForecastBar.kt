package app.hud

import app.AppView

/** The time bar of the phone HUD. */
class ForecastBar(view: AppView) : TimeBarController(view)
