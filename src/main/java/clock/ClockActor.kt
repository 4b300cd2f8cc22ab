/*
 * Turns each frame's local time into rotations of two named children of a container. Display
 * objects that are not containers are skipped.
 */
package clock

import app.gesture.scroll.LandscapePart
import kotlin.math.PI
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

/** A clock at [distance] whose hands (its "hour" and "minute" pictures) show the landscape's local time. */
class ClockActor(path: String, distance: Float) : LandscapePart(path) {
    init {
        setDistance(distance)
    }

    override fun onFrame() {
        val clock = displayObject as? DisplayObjectContainer ?: return
        // Minutes on a twelve-hour dial: at 3:30 this is 210, which turns the hour hand 210/720 of
        // a full turn and the minute hand 30/60.
        val minutes = context.model.moment.localTimeMs() / 60000 % 720
        DisplayUtil.findChild(clock, "hour")?.setRotation((minutes / 720.0 * 2 * PI).toFloat())
        DisplayUtil.findChild(clock, "minute")?.setRotation((minutes % 60 / 60.0 * 2 * PI).toFloat())
    }
}
