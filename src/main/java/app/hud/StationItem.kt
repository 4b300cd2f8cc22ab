package app.hud

import app.AppView

/** The forecast panel of the phone HUD. */
class StationItem(view: AppView) : ForecastPanelController(view)
