/*
 * update leaves the flow alone: it only invalidates the screen, so the screen lays out again.
 */
package app.hud

/** Shows the line of weather facts under the time indicator on the [screen]'s HUD, following its view mode. */
open class InfoFlowController(val screen: BaseHudScreen) {
    /** Brings the view up to the screen's view mode. */
    fun update() {
        screen.invalidate()
    }
}
