/*
 * Holds the points, uvs and texture region of a convex shape. The setters keep the given arrays
 * themselves, so getPoints() returns that same array and changes made to it reach the shape.
 */
package rs.lib.mp.pixi

import geom.Vec2

/** A filled convex shape through [getPoints], in its own space, textured by its uvs. The GPU layer draws nothing here. */
class Convex : DisplayObject() {
    private var points: Array<Vec2> = emptyArray()
    private var uvs: Array<Vec2> = emptyArray()
    private var texture: TextureRegion? = null

    fun getPoints(): Array<Vec2> = points

    fun setPoints(value: Array<Vec2>) {
        points = value
    }

    fun setUvs(value: Array<Vec2>) {
        uvs = value
    }

    fun setTexture(value: TextureRegion) {
        texture = value
    }
}
