package rs.lib.mp.pixi

import geom.Vec2

/**
 * A line of [thickness] through [getPoints] (a rope), smoothed with [subdivisions] points between
 * two; [closed] joins its ends. It is drawn by [renderer] in [container]'s space. The GPU layer
 * draws nothing here.
 */
class Path(val renderer: Renderer, val container: DisplayObjectContainer, val closed: Boolean = false) : DisplayObject() {
    private var points: Array<Vec2> = emptyArray()
    private var thickness = 1f
    private var subdivisions = 1
    private var texture: TextureRegion? = null

    fun getPoints(): Array<Vec2> = points

    fun setPoints(value: Array<Vec2>) {
        points = value
    }

    /** The length of the line through the points. */
    fun getLength(): Float = (1 until points.size).sumOf { (points[it] - points[it - 1]).length().toDouble() }.toFloat()

    fun setThickness(value: Float) {
        thickness = value
    }

    fun setSubdivisions(value: Int) {
        subdivisions = value
    }

    fun setTexture(value: TextureRegion) {
        texture = value
    }
}
