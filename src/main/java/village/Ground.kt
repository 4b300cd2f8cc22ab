/*
 * getElevationAt ignores position and always gives 0. GroundLimits derives its near and far depths
 * from VillageLandscape.shedX, 370 apart.
 */
package village

import geom.Vec2

/** The height of the ground at [position] (world x, z): the village's ground is flat, at y = 0. */
fun LandscapeScript.getElevationAt(position: Vec2): Float = 0f

/**
 * The depths (z) of the ground grandpa walks on: from [nearZ] at the house to [farZ] on the field
 * before it (nearer, a smaller z); nothing of his goes past [maxZ], beyond the road.
 */
class GroundLimits {
    class Depth(val value: Float)

    val nearZ = Depth(VillageLandscape.shedX + 60f)
    val farZ = Depth(VillageLandscape.shedX - 310f)
    val maxZ = Depth(1600f)
}
