/*
 * update only invalidates the screen; the screen is the only state kept.
 */
package app.hud

/** Shows the chance of rain or snow on the [screen]'s HUD, following its view mode. */
class PrecipitationChanceController(val screen: BaseHudScreen) {
    /** Brings the view up to the screen's view mode. */
    fun update() {
        screen.invalidate()
    }
}
