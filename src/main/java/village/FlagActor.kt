/*
 * Builds a landscape actor named flag: a pole 1 wide and 20 high, both times the view's scale,
 * pivoted at its bottom center so the actor's position marks the pole's foot.
 */
package village

import app.gesture.scroll.ActorView
import rs.lib.mp.pixi.RectangleShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

private fun createFlagPole(view: ActorView): RectangleShape {
    val pole = RectangleShape()
    pole.setWidth(1 * view.getScale())
    pole.setHeight(20 * view.getScale())
    pole.setColor(0xaf1900)
    pole.setPivotX(pole.getWidth() / 2f)
    pole.setPivotY(pole.getHeight())
    return pole
}

class FlagActor(view: ActorView) : LandscapeActor(view, createFlagPole(view)) {
    init {
        setName("flag")
    }
}
