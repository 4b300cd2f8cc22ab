/*
 * Samples a polyline, holding the end values outside it and interpolating linearly inside.
 */
package curve

/** A piecewise-linear function through control points given in increasing x. */
class Curve(vararg val points: CurvePoint) {
    /** The value at [x], interpolated between the neighbouring points and held beyond the ends. */
    fun sample(x: Float): Float {
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val b = points[i]
            if (x <= b.x) {
                val a = points[i - 1]
                // Points (0, 0) and (10, 1) give 0.4 at x = 4. Reaching this line means x > a.x,
                // so the divisor is never zero, even when x values repeat.
                return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
            }
        }
        return points.last().y
    }
}
