package app.hud

import app.AppView

/** The landscape actions button of the phone HUD. */
class LandscapeActions(view: AppView) : LandscapeActionsButton(view)
