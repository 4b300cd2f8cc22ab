/*
 * Holds two mutable endpoints and derives everything from delta, which is recomputed on each call.
 * flip, extend and scaleBy replace or swap the endpoint references and never write into the
 * existing Vec2 objects. intersectionParam solves the crossing of the two lines with 2D cross
 * products.
 */
package geom

/** A directed line segment from [start] to [end], e.g. a planned move or a border line. */
class Segment(var start: Vec2, var end: Vec2) {
    /** The vector from start to end. */
    fun delta(): Vec2 = end - start

    /** The end point relative to the start, the same as [delta]. */
    fun point(): Vec2 = delta()

    /**
     * New Vec2s are made, so changing the copy's points leaves this segment alone.
     */
    fun copy() = Segment(Vec2(start), Vec2(end))

    /** Swaps the ends, reversing the direction. */
    fun flip() {
        // The two Vec2 objects trade places; neither is copied.
        val s = start
        start = end
        end = s
    }

    /** Moves the end by [amount] along the segment's direction; a negative amount shortens it. */
    fun extend(amount: Float) {
        // delta is a fresh vector, so normalize leaves the ends untouched; for example (0, 0)-(3,
        // 4) extended by 5 ends at (6, 8). A zero-length segment gets a NaN end.
        end = end + delta().normalize() * amount
    }

    /** Moves the end so the segment is [k] times as long. */
    fun scaleBy(k: Float) {
        // The start stays fixed: k = 2 on (0, 0)-(3, 4) gives end (6, 8), k = 0 collapses the end
        // onto the start, and a negative k points the other way.
        end = start + delta() * k
    }

    /**
     * Where this segment's line crosses the line through [other], as the parameter along this
     * segment (0 at start, 1 at end, beyond either end outside 0..1); null when they are parallel.
     */
    fun intersectionParam(other: Segment): Float? {
        val r = delta()
        val s = other.delta()
        // Zero for parallel or collinear lines and for any zero-length segment.
        val denominator = cross(r, s)
        if (denominator == 0f) return null
        // For example this (0, 0)-(2, 0) and other (1, -1)-(1, 1) give r = (2, 0), s = (0, 2),
        // cross 4, and 2 / 4 = 0.5.
        return cross(other.start - start, s) / denominator
    }

    /**
     * For example cross((1, 0), (0, 1)) = 1.
     */
    companion object {
        /** The z component of the 3D cross product: positive when [b] turns left of [a]. */
        fun cross(a: Vec2, b: Vec2) = a.x * b.y - a.y * b.x
    }
}
