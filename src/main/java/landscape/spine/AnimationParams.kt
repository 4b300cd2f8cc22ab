package landscape.spine

/**
 * How to play an animation on a Spine track: [name], looping or not; [queue] puts it after what
 * the track plays, [restart] plays it afresh even when it is already playing; [delay] waits that
 * many seconds first (queued: after the animation before starts, 0 when it ends); [mixDuration] is
 * the blend from the animation before in seconds (NaN: the script's own); [speed] is its time
 * scale (NaN: the script's own); [reverse] plays it backwards.
 */
data class AnimationParams @JvmOverloads constructor(
    val name: String,
    val loop: Boolean = false,
    val queue: Boolean = false,
    val restart: Boolean = false,
    val delay: Float = 0f,
    val mixDuration: Float = Float.NaN,
    val speed: Float = Float.NaN,
    val reverse: Boolean = false,
) {
    /** Whether the animation already playing is kept ([restart]), as the actors read it. */
    val holdPrevious: Boolean
        get() = restart

    /** A queued animation, which leaves the one playing on the track for now. */
    val isOverlay: Boolean
        get() = queue
}
