package app.hud

import app.gesture.scroll.Landscape
import layout.HorizontalLayout
import rs.core.p
import rs.lib.mp.ui.UiContainer
import uikit.Button

/**
 * The row of the [screen]'s landscape actions, centred on a point of the HUD: a button for each
 * action the landscape shown offers, following its changes ([Landscape.onActionsChange]) and the
 * landscape opened. The landscape actions button shows and hides it. Nothing in the app maps an
 * action to what it runs, so a press only tells which it was.
 */
class LandscapeActionsController(private val screen: BaseHudScreen) {
    private val buttons = UiContainer(HorizontalLayout()).apply { setAutoSize(true) }
    private var landscape: Landscape? = null

    fun buttons(): UiContainer = buttons

    /** Shows the actions of the landscape shown, hidden until [button] is pressed. */
    fun start(button: Button) {
        buttons.isVisible = false
        button.onClick.add {
            buttons.isVisible = !buttons.isVisible
            screen.invalidate()
        }
        screen.getLandscapeNest().onLandscapeChange.add(::follow)
        follow(screen.landscape)
    }

    private fun follow(value: Landscape) {
        landscape?.onActionsChange?.remove(::update)
        landscape = value
        value.onActionsChange.add(::update)
        update()
    }

    private fun update() {
        buttons.children.toList().forEach { buttons.removeChild(it) }
        for (action in checkNotNull(landscape).getActions()) {
            val button = Button()
            button.setHudIcon("action_" + action.id)
            button.onClick.add { p("LandscapeActions", "${action.id} pressed: nothing in the app runs it") }
            buttons.addChild(button)
        }
        screen.invalidate()
    }

    /** Centres the row on [centerX], its top at [top]. */
    fun setPosition(centerX: Int, top: Float) {
        buttons.validate()
        buttons.x = centerX - buttons.width / 2f
        buttons.y = top
    }
}
