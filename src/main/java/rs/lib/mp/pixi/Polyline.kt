/*
 * Stores a polyline's vertices and per-vertex colours as they were given; nothing here draws them.
 */
package rs.lib.mp.pixi

import geom.ColorTransform
import geom.Vec2

/** A line through points in its parent's space, each point with its colour. The GPU layer draws nothing here. */
class Polyline : DisplayObject() {
    private var vertices: Array<Vec2> = emptyArray()
    /**
     * Matched to vertices by index; the setters do not check that the two lengths agree.
     */
    private var colors: Array<ColorTransform> = emptyArray()

    fun setVertices(value: Array<Vec2>) {
        vertices = value
    }

    fun setColors(value: Array<ColorTransform>) {
        colors = value
    }

    fun clear() {
        vertices = emptyArray()
        colors = emptyArray()
    }
}
