/*
 * Sets the landscape HUD icon. A click posts the opening of the landscape organizer instead of
 * running it inside the click handler.
 */
package app.hud

import app.AppView
import app.platform.Platform
import uikit.Button

/** The HUD button of [view] that opens the landscape picker. */
class LandscapeButton(val view: AppView) : Button() {
    init {
        setHudIcon("landscape")
        // The picker is an Android window, opened on the main thread.
        onClick.add { _: Button -> Platform.getMainThreadController().post { view.appWindow.openLandscapeOrganizer() } }
    }
}
