package alarm

import app.hud.BaseHudScreen

/** Offers on the [screen]'s HUD to set an alarm for the weather shown. */
open class AlarmPromptController(val screen: BaseHudScreen)
