package village

import geom.Vec2

/** The height of the ground at [position] (world x, z): the village's ground is flat, at y = 0. */
fun LandscapeScript.getElevationAt(position: Vec2): Float = 0f
