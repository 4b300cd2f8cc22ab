/*
 * A display container that only records which way it points.
 */
package effects

import rs.lib.mp.pixi.DisplayObjectContainer

/** An arrow pointing the user at a control; [direction] 0 left, 1 up, 2 right, 3 down. */
class ArrowHint : DisplayObjectContainer() {
    var direction = 0
}
