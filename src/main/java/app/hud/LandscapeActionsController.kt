/*
 * Keeps one row of buttons in step with the current landscape. start wires up the toggle button
 * and subscribes to landscape changes. follow moves the actions subscription to the new landscape.
 * update rebuilds the row from scratch. setPosition needs start to have run first, because it
 * reads the lateinit toggle button.
 */
package app.hud

import app.gesture.scroll.Landscape
import geom.Vec2
import layout.HorizontalLayout
import rs.core.p
import rs.lib.mp.ui.UiContainer
import uikit.Button
import kotlin.math.max
import kotlin.math.min

/**
 * The row of the [screen]'s landscape actions, centred on a point of the HUD: a button for each
 * action the landscape shown offers, following its changes ([Landscape.onActionsChange]) and the
 * landscape opened. The landscape actions button shows and hides it. Nothing in the app maps an
 * action to what it runs, so a press only tells which it was.
 */
class LandscapeActionsController(private val screen: BaseHudScreen) {
    private val buttons = UiContainer(HorizontalLayout()).apply { setAutoSize(true) }
    private var landscape: Landscape? = null
    private lateinit var button: Button

    fun buttons(): UiContainer = buttons

    /** Shows the actions of the landscape shown, hidden until [button] is pressed. */
    fun start(button: Button) {
        this.button = button
        // The row starts hidden. Each press flips its visibility and invalidates the screen.
        buttons.isVisible = false
        button.onClick.add {
            buttons.isVisible = !buttons.isVisible
            screen.invalidate()
        }
        screen.getLandscapeNest().onLandscapeChange.add(::follow)
        follow(screen.landscape)
    }

    private fun follow(value: Landscape) {
        // Unsubscribes from the previous landscape first, so that only the landscape followed now
        // rebuilds the row.
        landscape?.onActionsChange?.remove(::update)
        landscape = value
        value.onActionsChange.add(::update)
        update()
    }

    private fun update() {
        // Copies the children to a list first, because the loop removes from that same children
        // list.
        buttons.children.toList().forEach { buttons.removeChild(it) }
        for (action in checkNotNull(landscape).getActions()) {
            val button = Button()
            button.setHudIcon("action_" + action.id)
            button.onClick.add { p("LandscapeActions", "${action.id} pressed: nothing in the app runs it") }
            buttons.addChild(button)
        }
        screen.invalidate()
    }

    /**
     * Centres the row on [centerX], narrowed to the screen's width less its paddings; its top at
     * [top], or lower, under the button that shows it, so that the button stays free to hide it.
     */
    fun setPosition(centerX: Int, top: Float) {
        buttons.validate()
        // Only shrinks, never enlarges. With width 400, small padding 10 and a row 500 wide, the
        // scale is 380 / 500 = 0.76.
        buttons.scale = min(1f, (screen.width - 2 * screen.hudPaddingSmall) / buttons.width)
        // Uses the scaled width: centerX 200 gives 200 - 500 * 0.76 / 2 = 10.
        buttons.x = centerX - buttons.width * buttons.scale / 2f
        // Takes the button's bottom-left corner into the coordinates of the row's parent. The row
        // must have a parent here.
        val buttonBottom = buttons.parent!!.globalToLocal(button.localToGlobal(Vec2(0f, button.height))).y
        buttons.y = max(top, buttonBottom + screen.hudPadding)
    }
}
