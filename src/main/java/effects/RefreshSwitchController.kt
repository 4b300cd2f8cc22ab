package effects

import app.hud.BaseHudScreen

/** Lets the user pull the HUD of [screen] down to refresh the weather. */
class RefreshSwitchController(val screen: BaseHudScreen) {
    fun dispose() {
    }
}
