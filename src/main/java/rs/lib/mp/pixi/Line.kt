/*
 * Holds a line's end points and thickness as they were set; nothing here draws or reads them.
 */
package rs.lib.mp.pixi

import geom.Vec2

/** A straight line from its start to its end in its parent's space, in its colour. The GPU layer draws nothing here. */
class Line : DisplayObject() {
    /**
     * The setters store the vectors passed in, not copies.
     */
    private var start = Vec2(0f, 0f)
    private var end = Vec2(0f, 0f)
    private var thickness = 1f

    fun setStart(p: Vec2) {
        start = p
    }

    fun setEnd(p: Vec2) {
        end = p
    }

    /** The line's width, in pixels. */
    fun setThickness(value: Float) {
        thickness = value
    }
}
