/*
 * Snaps any heading onto the 45-degree grid and sorts grid headings by kind, side, vector and clip
 * sector. All the snapping overloads go through toAngle8. The checks use floorMod, so negative or
 * over-360 inputs fold into range first.
 */
package angles

import geom.Vec2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Helpers for headings in whole degrees on the 8-way grid (0, 45, ... 315), measured in image
 * space: 0 faces right, 180 left, 90 and 270 are vertical.
 */
object AngleUtil {
    /** [degrees] rounded to the nearest multiple of 45, in 0..315. */
    fun toAngle8(degrees: Float): Int = Math.floorMod((degrees / 45f).roundToInt() * 45, 360)

    /**
     * Traced through toAngle8: 23 gives 45, 22.4 gives 0, -30 rounds -0.67 to -1 and folds -45 to
     * 315, and 350 rounds 7.78 to 8 and folds 360 to 0.
     */
    fun snapAngle(degrees: Float) = toAngle8(degrees)

    fun snapAngle(degrees: Int) = toAngle8(degrees.toFloat())

    fun quantize(degrees: Int) = toAngle8(degrees.toFloat())

    /** On the 8-way grid: a multiple of 45. */
    fun isOctant(degrees: Int) = Math.floorMod(degrees, 45) == 0

    /** Right, down, left or up: a multiple of 90. */
    fun isCardinal(degrees: Int) = Math.floorMod(degrees, 90) == 0

    /** One of the four diagonals 45, 135, 225, 315. */
    fun isDiagonal(degrees: Int) = isOctant(degrees) && !isCardinal(degrees)

    /**
     * True only for 90 and 270 after folding, so -90 counts too.
     */
    fun isVertical(degrees: Int) = Math.floorMod(degrees, 180) == 90

    /** Diagonals take their screen step from the vertical scale for both axes. */
    fun swapsAxis(degrees: Int) = isDiagonal(degrees)

    /** The facing side of a heading: 1 (left) for 91..269, 0 when vertical, 2 (right) otherwise. */
    fun side(degrees: Int): Int {
        // Vertical is checked before the sign, because in doubles cos of 90 or 270 degrees is only
        // near zero and its sign alone would pick a side; 135 gives about -0.71, so 1.
        val c = cos(Math.toRadians(degrees.toDouble()))
        return if (isVertical(degrees)) 0 else if (c < 0) 1 else 2
    }

    /** The unit vector of a heading. */
    fun vectorFor(degrees: Int): Vec2 {
        val r = Math.toRadians(degrees.toDouble())
        return Vec2(cos(r).toFloat(), sin(r).toFloat())
    }

    /**
     * The animation sector of a grid heading. Left-facing headings share the clips of their
     * right-facing mirror: 135 plays "45", 180 plays "0".
     */
    fun sector(degrees: Int): Sector = when (Math.floorMod(degrees, 360)) {
        // Only the exact values listed leave A0: -45 folds to 315 and gives FROM_45, while an
        // off-grid 30 falls to A0.
        45, 135 -> Sector.A45
        90 -> Sector.A90
        225, 315 -> Sector.FROM_45
        270 -> Sector.FROM_90
        else -> Sector.A0
    }

    enum class Sector(val label: String) {
        A0("0"),
        A45("45"),
        A90("90"),
        FROM_45("from_45"),
        FROM_90("from_90"),
    }
}
