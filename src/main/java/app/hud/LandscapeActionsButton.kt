/*
 * A button whose only setup is the landscape_actions HUD icon. Its presses are handled by whatever
 * subscribes to onClick.
 */
package app.hud

import app.AppView
import uikit.Button

/** The HUD button of [view] that opens the landscape's own actions ([LandscapeActionsController]). */
open class LandscapeActionsButton(val view: AppView) : Button() {
    init {
        setHudIcon("landscape_actions")
    }
}
