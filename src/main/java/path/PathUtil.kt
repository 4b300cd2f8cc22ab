package path

import geom.Vec2
import navigation.Navigator

/** The id of the node of [nav] nearest to [position] (world x, world z). */
fun findClosestPointId(nav: Navigator, position: Vec2): Int = nav.nearestNodeId(position)
