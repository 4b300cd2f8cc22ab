/*
 * Keeps the four channels in one array, read raw through values or by channel through r, g, b and
 * a.
 */
package geom

/** An RGBA colour, either a multiplier or an offset of a colour transform. */
class ColorTransform(r: Float, g: Float, b: Float, a: Float) {
    /**
     * values returns this very array, so writing into it changes what r, g, b and a read.
     */
    val rgba = floatArrayOf(r, g, b, a)

    /** The colour [rgb] with alpha [a]. */
    constructor(rgb: Vec3, a: Float) : this(rgb.data[0], rgb.data[1], rgb.data[2], a)

    val values: FloatArray
        get() = rgba

    val r: Float
        get() = rgba[0]

    val g: Float
        get() = rgba[1]

    val b: Float
        get() = rgba[2]

    val a: Float
        get() = rgba[3]
}
