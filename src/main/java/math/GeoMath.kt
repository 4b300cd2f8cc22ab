/*
 * Distances between geographic points on a sphere of mean Earth radius, with angles in degrees and
 * results in meters.
 */
package math

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances on the Earth's surface. */
object GeoMath {
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /** The great-circle (haversine) distance in meters between two points given in degrees. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        // For one degree of latitude along a meridian, h ≈ 7.615e-5 and asin(sqrt h) ≈ 0.008727,
        // giving about 111,195 m.
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
    }
}
