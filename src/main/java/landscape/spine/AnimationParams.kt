package landscape.spine

/**
 * How to play an animation on a Spine track: [name], looping or not; [queue] puts it after what
 * the track plays, [restart] plays it afresh even when it is already playing; [mixDuration] is the
 * blend from the animation before in seconds (NaN: the script's own); [delay] waits that many
 * seconds first; [speed] is its time scale (NaN: the script's own); [reverse] plays it backwards.
 */
data class AnimationParams @JvmOverloads constructor(
    val name: String,
    val loop: Boolean = false,
    val queue: Boolean = false,
    val restart: Boolean = false,
    val mixDuration: Float = Float.NaN,
    val delay: Float = 0f,
    val speed: Float = Float.NaN,
    val reverse: Boolean = false,
)
