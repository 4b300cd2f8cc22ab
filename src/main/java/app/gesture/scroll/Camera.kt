/*
 * Turns world points into image points and back with one scale, focalLength / z, applied around
 * (centerX, horizonY). Image y grows downward, so points below the camera's height fall below the
 * horizon. setFocalLength and setDepthRange both recompute the values derived from meters, which
 * stay NaN until a depth range is set.
 */
package app.gesture.scroll

import geom.Vec2
import geom.Vec3

/**
 * An [ActorView]'s pinhole camera, and the projection its parts read. World x, y, z are in
 * landscape units, y up, z the depth from the camera, the ground at y = 0. A point at depth z is
 * drawn at scale [focalLength] / z, so at depth [focalLength] it shows at the art's own scale. The
 * image is the landscape's content, in landscape units: the camera stands at world x 0, [height]
 * above the ground, and looks along its axis through the image point ([centerX], [horizonY]).
 *
 * Depths are also given in meters: the art is painted at the far plane, where a meter is
 * [pixelsPerMeter] landscape units, so [far] is [focalLength] and [near] is nearer by the ratio of
 * the meters.
 */
class Camera {
    var focalLength = 1000f
        private set
    var pixelsPerMeter = Float.NaN
        private set
    var far = Float.NaN
        private set
    var near = Float.NaN
        private set
    var centerX = 0f
    var horizonY = 0f
    var height = 0f

    /**
     * The meters given to setDepthRange, kept so that a new focal length can recompute the derived
     * values.
     */
    private var farMeters = Float.NaN
    private var nearMeters = Float.NaN

    fun setFocalLength(value: Float) {
        focalLength = value
        update()
    }

    fun setDepthRange(farMeters: Float, nearMeters: Float) {
        this.farMeters = farMeters
        this.nearMeters = nearMeters
        update()
    }

    private fun update() {
        // With focal length 1000, far 50 m and near 10 m, a meter is 20 units, far is 1000 and
        // near is 200.
        pixelsPerMeter = focalLength / farMeters
        far = farMeters * pixelsPerMeter
        near = nearMeters * pixelsPerMeter
    }

    /** The scale things are drawn at, at depth [z]. */
    fun scaleAt(z: Float): Float = focalLength / z

    fun worldToImage(p: Vec3): Vec2 {
        val s = scaleAt(p.data[2])
        // A ground point (y 0) at depth 2000, with camera height 100 and focal length 1000, lands
        // 50 below the horizon.
        return Vec2(centerX + p.data[0] * s, horizonY + (height - p.data[1]) * s)
    }

    /** The world x shown at image x [x] at depth [z]. */
    fun imageToWorldX(x: Float, z: Float): Float = (x - centerX) / scaleAt(z)

    /** The world y shown at image y [y] at depth [z]. */
    fun imageToWorldY(y: Float, z: Float): Float = height - (y - horizonY) / scaleAt(z)

    /** The depth of the ground shown at image y [y] (below the horizon). */
    fun heightAt(y: Float): Float = height * focalLength / (y - horizonY)

    /** The image x of world x [x] at depth [z]. */
    fun projectX(x: Float, z: Float): Float = centerX + x * scaleAt(z)

    /** The image y of height [y] at depth [z]. */
    fun projectY(y: Float, z: Float): Float = horizonY + (height - y) * scaleAt(z)

    /** The image point of the ground point [p] (world x, depth). */
    /** The horizon's y on the image ([horizonY]). */
    fun horizonY(): Float = horizonY

    /** The image point of the ground at world [x], depth [z]. */
    fun project(x: Float, z: Float): Vec2 = project(Vec2(x, z))

    /** The world x, at depth [z], of what shows at the image point [p]'s x. */
    fun unproject(p: Vec2, z: Float): Float = imageToWorldX(p.data[0], z)

    /**
     * p holds world x and depth, and the y drawn is the ground's.
     */
    fun project(p: Vec2): Vec2 = Vec2(projectX(p.data[0], p.data[1]), projectY(0f, p.data[1]))

    /** The ground point (world x, depth) shown at image point [p] (below the horizon). */
    fun unproject(p: Vec2): Vec2 {
        // heightAt inverts the ground projection: with height 100 and focal length 1000, a row 50
        // below the horizon is ground 2000 deep.
        val z = heightAt(p.data[1])
        return Vec2(imageToWorldX(p.data[0], z), z)
    }

    /** The world x at depth [z] that shows at image x [x] ([imageToWorldX]). */
    fun projectWorldX(x: Float, z: Float): Float = imageToWorldX(x, z)
}
