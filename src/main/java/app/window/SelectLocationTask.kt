package app.window

import app.gesture.scroll.LandscapeHolder
import rs.core.task.Task2

/**
 * Selects the location [locationId] in the window's [location]; the landscape [holder] shows is
 * then applied for it by the window.
 */
class SelectLocationTask(
    private val location: WindowLocation,
    private val holder: LandscapeHolder,
    val locationId: String,
) : Task2() {
    override fun doStart() {
        location.select(locationId)
        done()
    }
}
