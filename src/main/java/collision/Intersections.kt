package collision

import geom.Segment
import geom.Vec2

/** Crossing tests between moves and border lines. */
object Intersections {
    /**
     * True when a move along [direction] heads across the line of [segment] from the side that
     * counts: the move turns counter-clockwise from the segment's direction (their cross product
     * is positive). Flipping the segment tests the other side.
     */
    fun intersects(segment: Segment, direction: Vec2) =
        Segment.cross(segment.delta(), direction) > 0f
}
