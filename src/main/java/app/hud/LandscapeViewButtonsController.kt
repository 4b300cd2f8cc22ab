/*
 * update leaves the buttons alone: it only invalidates the screen, so the screen lays out again.
 */
package app.hud

/** Shows the buttons that switch the landscape's view on the [screen]'s HUD, following its view mode. */
open class LandscapeViewButtonsController(val screen: BaseHudScreen) {
    /** Brings the view up to the screen's view mode. */
    fun update() {
        screen.invalidate()
    }
}
