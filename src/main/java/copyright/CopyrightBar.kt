/*
 * Tracks overlay mode and sets the control's alpha with it: the overlay alpha when on, fully
 * opaque when off.
 */
package copyright

import app.hud.BaseHudScreen
import rs.lib.mp.ui.UiControl

/**
 * The strip at the bottom of [screen] that credits the landscape's author. In overlay mode it is
 * drawn over the landscape, at [getOverlayAlpha].
 */
class CopyrightBar(val screen: BaseHudScreen) : UiControl() {
    var isOverlayMode = false
        private set

    fun setOverlayMode(value: Boolean) {
        isOverlayMode = value
        alpha = if (value) getOverlayAlpha() else 1f
    }

    fun getOverlayAlpha(): Float = 0.6f
}
