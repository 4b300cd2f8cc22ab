/*
 * Stores the three components in one array that every accessor (getData, values, xyz and the rest)
 * returns as the same object, so a write through any of them changes the vector. The length is
 * recomputed on each read, and mul returns a new vector.
 */
package geom

import kotlin.math.sqrt

/**
 * A mutable 3D float vector: a world position, velocity or force (x, y up, z depth), or an RGB
 * colour. The components live in one array, which the callers reach under several names.
 */
class Vec3(x: Float, y: Float, z: Float) {
    @JvmField
    val data = floatArrayOf(x, y, z)

    /** All three components [v]. */
    constructor(v: Float) : this(v, v, v)

    fun getData() = data

    fun data() = data

    fun getValues() = data

    fun getComponents() = data

    fun components() = data

    fun values() = data

    val xyz: FloatArray
        get() = data

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var z: Float
        get() = data[2]
        set(value) {
            data[2] = value
        }

    /**
     * Same as speed; for example (2, 3, 6) gives sqrt(4 + 9 + 36) = 7.
     */
    fun length(): Float = speed

    /** The length, e.g. the speed of a velocity. */
    val speed: Float
        get() = sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2])

    /**
     * For example (1, 2, 3) with k = 2 gives a new (2, 4, 6), and this vector is unchanged.
     */
    fun mul(k: Float) = Vec3(data[0] * k, data[1] * k, data[2] * k)

    /** True when no component is NaN or infinite. */
    fun isFinite() = data.all { it.isFinite() }
}
