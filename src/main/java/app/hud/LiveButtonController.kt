/*
 * Owns the live button and the indicator container that holds it. update sets the button's
 * visibility from the view mode. updateVisibility copies that visibility to the indicator.
 * updatePosition slides the indicator to the matching x. The indicator follows a mode change only
 * once the later two calls have run.
 */
package app.hud

import layout.HorizontalLayout
import rs.lib.mp.ui.UiContainer
import rs.lib.mp.ui.UiControl
import tween.Tweens
import uikit.Button

/**
 * The "live" button of the [screen]'s HUD, which takes the moment back to now, in its indicator:
 * shown while the screen is in view mode 0, it slides between its hidden and shown x.
 */
open class LiveButtonController(val screen: BaseHudScreen) {
    private val button = Button()
    private val indicator = UiContainer(HorizontalLayout()).apply { setAutoSize(true) }
    private var shownX = 0
    private var hiddenX = 0

    init {
        indicator.addChild(button)
        button.setHudIcon("live")
        // A press asks the app window to perform its default action.
        button.onClick.add { screen.getAppWindow().performDefaultAction() }
    }

    fun getButton(): Button = button

    fun liveButton(): Button = button

    fun liveIndicator(): UiControl = indicator

    fun isButtonVisible(): Boolean = button.isVisible

    fun setShownX(value: Int) {
        shownX = value
    }

    fun setHiddenX(value: Int) {
        hiddenX = value
    }

    fun update() {
        // Visible only in view mode 0; any other mode hides it.
        button.isVisible = screen.viewMode == 0
        screen.invalidate()
    }

    fun updateVisibility() {
        indicator.isVisible = button.isVisible
    }

    /** Slides the indicator to its shown or hidden x. */
    fun updatePosition() {
        val animator = Tweens.animateX(indicator)
        // Reads the button's visibility, not the indicator's, so update must run first. Both x
        // values start at 0.
        animator.setTarget((if (button.isVisible) shownX else hiddenX).toFloat())
        animator.setDuration(250L)
        animator.start()
    }

    fun dispose() {
        indicator.dispose()
    }
}
