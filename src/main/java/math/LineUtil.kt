/*
 * Finds line crossings through one shared parameter t; note the argument order, which puts each
 * depth before one line's x values.
 */
package math

/** Crossing of two paths drawn over the same depth interval. */
object LineUtil {
    /**
     * Two lines both run from depth [z0] to depth [z1]: the first from x [ax0] to [ax1], the
     * second from x [bx0] to [bx1]. Returns the (x, z) where they cross, or null when they are
     * parallel.
     */
    fun intersect(
        z0: Float,
        ax0: Float,
        ax1: Float,
        z1: Float,
        bx0: Float,
        bx1: Float,
    ): Pair<Float, Float>? {
        val denominator = (ax1 - ax0) - (bx1 - bx0)
        if (denominator == 0f) return null
        // t is 0 at z0 and 1 at z1 and may fall outside that range. Example: a running 0→10 and b
        // running 10→0 over z 0→10 give t 0.5 and a crossing at (5, 5).
        val t = (bx0 - ax0) / denominator
        return Pair(ax0 + (ax1 - ax0) * t, z0 + (z1 - z0) * t)
    }
}
