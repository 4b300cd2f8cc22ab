/*
 * Keeps both components in one float array, data, which every alias field and getter returns as
 * the same object, so a write through any of them shows in all of them and in x and y. The
 * operators and their named aliases build new vectors and leave both operands unchanged; normalize
 * alone rewrites this vector in place.
 */
package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A mutable 2D float vector: a world position in the x/z plane, a screen point or an offset. The
 * two components live in one array, which the callers reach under several names ([data],
 * [values], [coords], [v], [xy] and their getter forms). The arithmetic returns new vectors.
 */
class Vec2(x: Float = 0f, y: Float = 0f) {
    @JvmField
    val data = floatArrayOf(x, y)

    @JvmField
    val values = data

    @JvmField
    val coords = data

    @JvmField
    val v = data

    @JvmField
    val xy = data

    /** Both components [v]. */
    constructor(v: Float) : this(v, v)

    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    /**
     * Copies the two floats, so later changes to other do not reach the new vector.
     */
    constructor(other: Vec2) : this(other.data[0], other.data[1])

    /**
     * The property x (getX and setX for Java) is a component, while the function x() returns a new
     * vector (x, 0).
     */
    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    /** This vector's x part alone: (x, 0). */
    fun x() = Vec2(data[0], 0f)

    /**
     * Every one of these returns the live data array; writing into it changes this vector.
     */
    fun getData() = data

    fun data() = data

    fun getValues() = data

    fun values() = data

    fun getCoords() = data

    fun coords() = data

    fun coordinates() = data

    fun toArray() = data

    fun toFloatArray() = data

    /**
     * Index 0 is x and 1 is y; any other index throws ArrayIndexOutOfBoundsException.
     */
    operator fun get(i: Int): Float = data[i]

    operator fun set(i: Int, value: Float) {
        data[i] = value
    }

    /** This vector itself. */
    fun position() = this

    fun copy() = Vec2(this)

    /**
     * For example (1, 2) + (3, 4) gives a new (4, 6); neither operand changes.
     */
    operator fun plus(o: Vec2) = Vec2(data[0] + o.data[0], data[1] + o.data[1])

    operator fun minus(o: Vec2) = Vec2(data[0] - o.data[0], data[1] - o.data[1])

    operator fun times(k: Float) = Vec2(data[0] * k, data[1] * k)

    /** Component-wise product. */
    operator fun times(o: Vec2) = Vec2(data[0] * o.data[0], data[1] * o.data[1])

    /**
     * Despite names such as add, scale or mul, these return new vectors just as the operators do
     * and never modify this one.
     */
    fun add(o: Vec2) = plus(o)

    fun offset(o: Vec2) = plus(o)

    fun sub(o: Vec2) = minus(o)

    fun subtract(o: Vec2) = minus(o)

    fun scale(k: Float) = times(k)

    fun multiply(o: Vec2) = times(o)

    fun mul(o: Vec2) = times(o)

    fun mul(k: Float) = times(k)

    /**
     * Dividing by zero follows float rules and throws nothing: nonzero components become infinite
     * and zero ones NaN.
     */
    operator fun div(k: Float) = Vec2(data[0] / k, data[1] / k)

    fun negate() = Vec2(-data[0], -data[1])

    /**
     * For example (3, 4) has length 5, and distanceTo from (1, 1) to (4, 5) is also 5.
     */
    fun length(): Float = sqrt(data[0] * data[0] + data[1] * data[1])

    fun distanceTo(o: Vec2): Float = minus(o).length()

    /** Makes this the unit vector in its direction, and returns it; a zero vector gets NaN components. */
    fun normalize(): Vec2 {
        // k is computed once as 1 / length; for example (3, 4) becomes (0.6, 0.8). Callers that
        // need the old value must copy first.
        val k = 1f / length()
        data[0] *= k
        data[1] *= k
        return this
    }

    /** Rotated counter-clockwise by [degrees] (clockwise on a y-down screen). */
    fun rotate(degrees: Float): Vec2 {
        // For example (1, 0) turned by 90 gives roughly (0, 1); the x part is a tiny nonzero value
        // from cosine rounding, not exactly 0.
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vec2(data[0] * c - data[1] * s, data[0] * s + data[1] * c)
    }

    /** True when neither component is NaN or infinite. */
    fun isFinite() = data[0].isFinite() && data[1].isFinite()

    fun isValid() = isFinite()

    /**
     * Prints like "(1.5, -2.0)".
     */
    override fun toString() = "(${data[0]}, ${data[1]})"

    companion object {
        /** A point spread evenly over the disc of the given radius around the origin. */
        fun random(radius: Float): Vec2 {
            // The square root keeps the density even over the area: a quarter of the points fall
            // within radius / 2, matching that inner disc's quarter of the area, whereas a plain
            // uniform radius would put half there.
            val r = radius * sqrt(Random.nextFloat())
            // A uniform angle in [0, 2π), with the upper end excluded.
            val a = Random.nextDouble(2 * Math.PI)
            return Vec2((r * cos(a)).toFloat(), (r * sin(a)).toFloat())
        }
    }
}
