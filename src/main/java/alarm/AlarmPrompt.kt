package alarm

import app.hud.BaseHudScreen

/** The alarm prompt of the phone HUD. */
class AlarmPrompt(screen: BaseHudScreen) : AlarmPromptController(screen)
