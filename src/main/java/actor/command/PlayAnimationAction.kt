/*
 * Plays one or more animations on track 0 as a script command. execute starts the first,
 * optionally at a fixed track time, and queues the rest. For a non-looping play, update waits on
 * the track and can stop early once the actor has travelled to stopPosition. Callbacks report the
 * start entry, each frame and forwarded animation events.
 */
package actor.command

import geom.Vec2
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.max
import kotlin.math.sqrt

open class PlayAnimationAction : ScriptCommand {

    private val animationNames: List<String>
    private val loop: Boolean
    private val queue: Boolean
    var resetOnStart: Boolean = false
    var stopPosition: Vec2? = null

    var startTime: Float

    constructor(animName: String, queue: Boolean, loop: Boolean) : this(listOf(animName), queue, loop)
    constructor(animName: String, queue: Boolean) : this(listOf(animName), queue, false)
    constructor(animName: String) : this(listOf(animName), false, false)
    constructor(animationNames: List<String>, queue: Boolean, loop: Boolean) : super() {
        this.animationNames = animationNames
        this.queue = queue
        this.loop = loop
        startTime = Float.NaN
        mixTime = Float.NaN
        // At least one animation is required, and loop is accepted only for a single one.
        require(animationNames.isNotEmpty())
        if (animationNames.size != 1 && loop) throw IllegalArgumentException("loop is not supported for multiple animations")
    }

    private fun resetWorldOffset() {
        val offset = scene.actorConfig.velocity.data
        offset[0] = 0f
        offset[1] = 0f
        offset[2] = 0f
    }

    private fun handleEvent(
        state: SpineAnimationState,
        type: Int,
        entry: SpineTrackEntry,
        event: String
    ) {
        // Only events of type 5 reach onEvent.
        if (type == 5) {
            onEvent?.invoke(event)
        }
    }

    override fun describe(): String {
        return "playAnimation([${animationNames.joinToString(",")}], queue=$queue, loop=$loop)"
    }

    override fun execute() {
        this.startPosition = scene.worldPosition
        val trackEntry = scene.activityMixer.playAnimation(
            0, AnimationParams(
                animationNames[0],
                loop,
                queue,
                reverse = reverse,
                mixDuration = mixTime,
                restart = resetOnStart || !startTime.isNaN()
            )
        )
        currentEntry = trackEntry
        trackEntry?.let {
            if (!startTime.isNaN()) it.trackTime = startTime
            onStart?.invoke(it)
            it.setListener { state, type, entry, event -> handleEvent(state, type, entry, event) }
        }

        // The remaining animations are queued after the first, in list order.
        for (i in 1 until animationNames.size) {
            scene.activityMixer.playAnimation(0, AnimationParams(animationNames[i], loop, true, mixDuration = mixTime))
        }
    }

    override fun update(dtMillis: Float) {
        onFrame?.invoke()

        // A looping animation is never finished by this update.
        if (!loop) {
            // The callback clears the actor's velocity.
            updateWaitTrack(0, dtMillis) { resetWorldOffset() }
            this.stopPosition?.let {
                val targets = scene.toImageSpace2d(it) - scene.toImageSpace2d(startPosition)
                val diffUnit = scene.toImageSpace2d(scene.worldPosition) - scene.toImageSpace2d(startPosition)
                val diffLen = sqrt(targets[0] * targets[0] + targets[1] * targets[1])
                val normal = targets / diffLen
                val dot = normal[0] * diffUnit[0] + normal[1] * diffUnit[1]
                // Same projection test as a move arrival: the command finishes once travel along
                // the start-to-stop line reaches its full length, or at once if the stop point
                // equals the start.
                if ((dot / max(diffLen, 1E-6f) >= 1f || diffLen < 1E-6f)) {
                    this.finish()
                }
            }
        }
    }

    var mixTime = Float.NaN
    var reverse = false

    var onStart: ((SpineTrackEntry) -> Unit)? = null
    var onFrame: (() -> Unit)? = null
    var onEvent: ((String) -> Unit)? = null

    override fun finish() {
        super.finish()
        currentEntry = null
    }

    private var currentEntry: SpineTrackEntry? = null
    private var startPosition: Vec2 = Vec2(0f)
}
