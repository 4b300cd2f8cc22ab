/*
 * Sets a part's offset to the bounds' origin plus the given x and y: bounds at (100, 50) with x 10
 * and y 5 give (110, 55).
 */
package layout

import app.gesture.scroll.LandscapePart
import rs.lib.mp.pixi.TextureBounds

/** Places parts in their scenes. */
object Placement {
    /** Puts [part] at ([x], [y]) from the top left of [bounds] (landscape units). */
    fun align(part: LandscapePart, x: Float, y: Float, bounds: TextureBounds) {
        part.setOffsetX(bounds.x + x)
        part.setOffsetY(bounds.y + y)
    }
}
