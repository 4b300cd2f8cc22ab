/*
 * Brings a moving actor to a stop by playing a stop animation on track 0 and, when isExact is set,
 * pulling it onto xDst. execute picks the first stop-style animation the skeleton has, falling
 * back to an idle end variant or a head-turn suffix. It plays that animation either trimmed by
 * trimFactor or through the scene's transition animations, and records the entry in trackStop.
 * update keeps pushing the actor at track speed until the variant's stop frame, eases x toward
 * xDst, and finishes once track 0 completes.
 */
package actor.command

import app.commands.HeadTurnActor
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import landscape.spine.AnimationParams
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry

class StopMoveCommand(
    private val isExact: Boolean,
    private val xDst: Float,
    private val trimFactor: Float = Float.NaN
) : ScriptCommand() {

    /**
     * Inexact stop with trimFactor NaN, so execute takes the transition-animation path.
     */
    constructor() : this(false, 0f)

    private val description = "stopMove(isExact=$isExact, xDst=$xDst, trimFactor=$trimFactor)"

    private lateinit var trackStop: SpineTrackEntry

    /**
     * The order is the priority: execute uses the first name the skeleton has.
     */
    private fun stopAnimationNames(): Array<String> {
        val spine = scene.spine
        return arrayOf(
            spine.resolveAnimationName("stop"),
            spine.resolveAnimationName("end"),
            spine.resolveAnimationName("end_left"),
            spine.resolveAnimationName("end_right"),
            spine.resolveAnimationName(spine.baseAnimation + "_stop"),
            spine.resolveAnimationName(spine.baseAnimation + "_finish")
        )
    }

    override fun finish() {
        super.finish()
        scene.spine.directionSet = true
    }

    override fun describe(): String = description

    override fun update(deltaTime: Float) {
        val spine = scene.spine
        // Side of xDst before this frame's pull; it is compared at the end of update to detect
        // overshoot.
        val side = sign(scene.actor.worldX - xDst)
        val trackSpeed = scene.spine.currentTrackSpeed
        // The actor's speed is the force factor while the track is moving; 6 is used when the
        // track speed is about zero.
        val k = if (trackSpeed > 1.0E-8f) scene.actorConfig.speed else 6f
        val endVelocity = spine.directionVector.scale(trackSpeed)
        val track = scene.spine.trackEntries[0]
        val intStop = scene.spine.variant?.getStopFrame()

        // Velocity is driven until track 0 reaches the stop frame; with no track or no stop frame
        // the force is applied on every update.
        if (track == null || intStop == null || track.getCurrentFrame() < intStop.toInt()) {
            scene.actorConfig.applyForce(endVelocity, k, deltaTime)
        }

        // Stopped when track 0 is absent, or complete and either inexact or within 1 unit of xDst;
        // for example, worldX 10.4 with xDst 10 counts as stopped.
        var stopped = track == null || (track.isComplete() && (!isExact || abs(scene.actor.worldX - xDst) < 1f))

        if (stopped && isExact) {
            scene.actor.worldX = xDst
            scene.actorConfig.velocity.getData()[0] = 0f
            scene.actorConfig.velocity.getData()[1] = 0f
            scene.actorConfig.velocity.getData()[2] = 0f
        }
        // update does not return after finish, so the exact pull below can still move the actor in
        // the same call.
        if (stopped) finish()

        // trackStop is assigned in execute(); if no stop animation was found, the pull is skipped.
        if (isExact && ::trackStop.isInitialized) {
            // Fraction of the stop track played, clamped to 0..1.
            val f = (trackStop.getTrackTime() / trackStop.getTrackDuration()).coerceIn(0f, 1f)
            val worldX = scene.actor.worldX
            // Exponential approach to xDst, getting faster as the stop track progresses
            val decay = exp((-deltaTime * (6f * f * f)).toDouble()).toFloat()
            // With deltaTime 0.016 and f 0.5, decay is exp(-0.024), about 0.976, so worldX 12
            // toward xDst 10 becomes about 11.95; at f 0 there is no pull.
            scene.actor.worldX = xDst + (worldX - xDst) * decay
            scene.actorConfig.velocity.getData()[0] = scene.actorConfig.velocity.getData()[0] * decay
            // The pull crossed xDst, so the actor is snapped onto it and all velocity is cleared.
            if (side != sign(scene.actor.worldX - xDst)) {
                scene.actor.worldX = xDst
                scene.actorConfig.velocity.getData()[0] = 0f
                scene.actorConfig.velocity.getData()[1] = 0f
                scene.actorConfig.velocity.getData()[2] = 0f
            }
        }
    }

    override fun execute() {
        val spine = scene.spine
        var stopAnim: String? = null
        for (name in stopAnimationNames()) {
            if (!scene.spineObject.getState().hasAnimation(name)) continue
            val endNames = listOf("end", "end_left", "end_right")
            val defaultNames = listOf(scene.spine.resolveAnimationName("default"), scene.spine.resolveAnimationName("0"))
            // An end variant picked while an idle "default" or "0" animation plays is replaced by
            // the spine's end animation if the skeleton has it; otherwise the end variant itself
            // is used.
            if (endNames.contains(name.substringAfterLast('/')) && defaultNames.contains(scene.spine.animationNames[0])) {
                val idleStop = scene.spine.endAnimationName
                if (scene.spineObject.getState().hasAnimation(idleStop)) {
                    stopAnim = idleStop
                    break
                }
            }
            stopAnim = name
            break
        }

        if (stopAnim == null) {
            // Last fallback: a head-turning spine's angle-specific "_end" animation, kept only if
            // it exists.
            if (spine is HeadTurnActor) {
                stopAnim = spine.resolveAnimationName(spine.getAngleSuffix() + "_end")
                if (!scene.spineObject.getState().hasAnimation(stopAnim)) {
                    stopAnim = null
                }
            }
        }

        if (stopAnim == null) {
            // Without a stop animation the command never finishes by itself; it is left to
            // update.
            severe("${scene.actor.getName()} CommandStopMove.set() Can't find animation to stop walking")
            return
        }

        if (!trimFactor.isNaN()) {
            trackStop = scene.activityMixer.playAnimation(
                trackIndex = 0,
                data = AnimationParams(stopAnim, loop = false, queue = false)
            ) ?: error("Required value was null.")

            // f1 is the share of the stop animation kept: trimFactor 0 gives 0, 1 gives 1, and 0.5
            // gives about 0.326.
            val asinF = asin((1f - trimFactor * trimFactor * 2f).toDouble()).toFloat()
            val f1 = 0.5f - sin((asinF / 3f).toDouble()).toFloat()
            trackStop.setTrackDuration(trackStop.getTrackDuration() * f1)

            // A second copy is queued and jumped to its end, so the trimmed entry mixes over 0.25
            // s into the animation's final pose.
            val tracStop2 = scene.activityMixer.playAnimation(
                trackIndex = 0,
                data = AnimationParams(stopAnim, loop = false, queue = true)
            )
            if (tracStop2 != null) {
                tracStop2.setMixDuration(0.25f)
                tracStop2.setTrackTime(tracStop2.getTrackDuration())
            }
        } else {
            // Untrimmed path: the scene plays transitions from the current animation into the stop
            // animation, then track 0 is taken as trackStop.
            scene.runTransitionAnimations(scene.spine.animationNames[0], stopAnim, false)
            trackStop = scene.spine.trackEntries[0] ?: error("Required value was null.")
        }

        // A running actor is switched back to walk mode once its stop has started.
        if (scene.spine.baseAnimation == "run") scene.startWalk()
    }
}
