/*
 * Builds a landscape actor named debugDestination, drawn as a half-transparent circle of radius 5
 * on the landscape's view, to show a destination point.
 */
package village

import app.gesture.scroll.Landscape
import rs.lib.mp.pixi.CircleShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

private fun createDebugShape(): CircleShape {
    val circleShape = CircleShape()
    circleShape.setColor(0x4e8c)
    circleShape.setAlpha(0.5f)
    circleShape.radius = 5f
    return circleShape
}

class DebugDestinationActor(landscape: Landscape) : LandscapeActor(landscape.getView(), createDebugShape()){
    init {
        setName("debugDestination")
    }
}
