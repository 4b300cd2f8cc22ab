/*
 * Both offsets are zero, so a beam starts exactly at the lamp's origin.
 */
package app.lighting

/** Where a lamp's beam starts in the lamp's coordinates: its top-left corner. */
object RayOrigin {
    fun offsetX(): Float = 0f

    fun offsetY(): Float = 0f
}
