/*
 * Picks an idle pose by snapping a facing angle to the nearest multiple of 45 degrees.
 */
package facing

/**
 * The idle pose for a facing angle (degrees, 0 = profile to the right, 90 = facing the viewer,
 * 180 = profile to the left, 270 = back): the animation suffix and the direction (1 left, 2
 * right) it is shown in. Poses are drawn for the right-hand side; the left-hand ones mirror them.
 */
object IdleDirections {
    /**
     * Indexed by round(angle / 45) wrapped into 0..7; for example 180 gives index 4 ("0", 1), and
     * -45 gives index 7 ("from_45", 2).
     */
    private val poses = arrayOf("0" to 2, "45" to 2, "90" to 2, "45" to 1, "0" to 1, "from_45" to 1, "from_90" to 2, "from_45" to 2)

    /** The pose nearest to [angle]. */
    fun byAngle(angle: Int): Pair<String, Int> = poses[Math.floorMod(Math.round(angle / 45f), 8)]
}
