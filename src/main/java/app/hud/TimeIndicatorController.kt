package app.hud

/** Shows the indicator of the moment shown, the time and whether it is live on the [screen]'s HUD, following its view mode. */
class TimeIndicatorController(val screen: BaseHudScreen) {
    /** Brings the view up to the screen's view mode. */
    fun update() {
        screen.invalidate()
    }
}
