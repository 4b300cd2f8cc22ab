/*
 * The start value is read through get when the animation starts, not when it is built, so a
 * restart moves on from wherever the value is then. setTarget is another name for setTo.
 */
package animation

/** Moves a float, read and written through [get] and [set], linearly from its value at start to a target. */
class FloatAnimation(private val get: () -> Float, private val set: (Float) -> Unit) : Animation() {
    private var from = 0f
    private var to = 0f

    fun setTo(value: Float) {
        to = value
    }

    fun setTarget(value: Float) = setTo(value)

    override fun doStart() {
        from = get()
    }

    override fun update(fraction: Float) {
        set(from + (to - from) * fraction)
    }
}

/** A float animation, as the HUD names it. */
typealias Animator = FloatAnimation
