package geom

import kotlin.math.abs

/** Float comparison for geometry values. */
object GeomUtil {
    /** True when [a] and [b] differ by less than 1e-6. */
    fun isEqual(a: Float, b: Float) = abs(a - b) < 1e-6f
}
