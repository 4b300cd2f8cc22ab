package app.hud

import uikit.Button

/**
 * The "live" button of the [screen]'s HUD, which takes the moment back to now: shown while the
 * moment is not live and the screen is in view mode 0.
 */
class LiveButtonController(val screen: BaseHudScreen) {
    private val button = Button()

    fun getButton(): Button = button

    fun isButtonVisible(): Boolean = button.isVisible

    fun update() {
        button.isVisible = screen.viewMode == 0
        screen.invalidate()
    }
}
