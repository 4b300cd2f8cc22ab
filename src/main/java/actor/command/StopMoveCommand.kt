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

    constructor() : this(false, 0f)

    private val description = "stopMove(isExact=$isExact, xDst=$xDst, trimFactor=$trimFactor)"

    private lateinit var trackStop: SpineTrackEntry

    /**
     * Candidate stop animations in priority order; execute() takes the first the skeleton has.
     */
    private fun stopAnimationNames(): Array<String> {
        val spine = scene.getSpine()
        return arrayOf(
            spine.resolveAnimationName("stop"),
            spine.resolveAnimationName("end"),
            spine.resolveAnimationName("end_left"),
            spine.resolveAnimationName("end_right"),
            spine.resolveAnimationName(spine.getBaseAnimationKey() + "_stop"),
            spine.resolveAnimationName(spine.getBaseAnimationKey() + "_finish")
        )
    }

    override fun finish() {
        super.finish()
        // Direction is marked set again only after the queue has advanced.
        scene.getSpine().setDirectionSet(true)
    }

    override fun describe(): String = description

    override fun update2(deltaTime: Float) {
        val spine = scene.getSpine()
        // Which side of xDst the actor is on, compared later to catch an overshoot.
        val side = sign(scene.nav.getWorldX() - xDst)
        val trackSpeed = scene.getSpine().getCurrentTrackSpeed()
        val k = if (trackSpeed > 1.0E-8f) scene.getActorConfig().getRate() else 6f
        val endVelocity = spine.getDirectionVector().scale(trackSpeed)
        val track = scene.getSpine().getTrackEntries()[0]
        val intStop = scene.getSpine().getVariant()?.getStopFrame()

        // Velocity keeps following the animation until the variant's stop frame is reached, then
        // is left to settle.
        if (track == null || intStop == null || track.getCurrentFrame() < intStop.toInt()) {
            scene.getActorConfig().updateVelocity(endVelocity, k, deltaTime)
        }

        // Non-exact stops end when the track completes; exact stops also need to be within 1 unit
        // of xDst.
        var stopped = track == null || (track.isComplete() && (!isExact || abs(scene.nav.getWorldX() - xDst) < 1f))

        if (stopped && isExact) {
            scene.nav.setWorldX(xDst)
            scene.getActorConfig().getVelocity().getData()[0] = 0f
            scene.getActorConfig().getVelocity().getData()[1] = 0f
            scene.getActorConfig().getVelocity().getData()[2] = 0f
        }
        if (stopped) finish()

        // trackStop is assigned in execute(); if no stop animation was found, this access throws.
        if (isExact) {
            // f is stop-track progress in 0..1, so decay starts at 1 (no pull) and tightens as f
            // grows; e.g. f=1, deltaTime=0.1 gives exp(-0.6) ≈ 0.55.
            val f = (trackStop.getTrackTime() / trackStop.getTrackDuration()).coerceIn(0f, 1f)
            val worldX = scene.nav.getWorldX()
            // Exponential approach to xDst, getting faster as the stop track progresses
            val decay = exp((-deltaTime * (6f * f * f)).toDouble()).toFloat()
            scene.nav.setWorldX(xDst + (worldX - xDst) * decay)
            scene.getActorConfig().getVelocity().getData()[0] = scene.getActorConfig().getVelocity().getData()[0] * decay
            // Crossing xDst in one step snaps onto it and zeroes velocity instead of oscillating.
            if (side != sign(scene.nav.getWorldX() - xDst)) {
                scene.nav.setWorldX(xDst)
                scene.getActorConfig().getVelocity().getData()[0] = 0f
                scene.getActorConfig().getVelocity().getData()[1] = 0f
                scene.getActorConfig().getVelocity().getData()[2] = 0f
            }
        }
    }

    override fun execute() {
        val spine = scene.getSpine()
        var stopAnim: String? = null
        for (name in stopAnimationNames()) {
            if (!scene.getSpineObject().getState().hasAnimation(name)) continue
            val endNames = listOf("end", "end_left", "end_right")
            val defaultNames = listOf(scene.getSpine().resolveAnimationName("default"), scene.getSpine().resolveAnimationName("0"))
            // For end variants played from a default idle, an idle-specific stop animation takes
            // precedence when it exists.
            if (endNames.contains(name.substringAfterLast('/')) && defaultNames.contains(scene.getSpine().getAnimationNames()[0])) {
                val idleStop = scene.getSpine().getIdleStopAnimationName()
                if (scene.getSpineObject().getState().hasAnimation(idleStop)) {
                    stopAnim = idleStop
                    break
                }
            }
            stopAnim = name
            break
        }

        if (stopAnim == null) {
            // Head-turning actors fall back to an angle-specific "_end" animation.
            if (spine is HeadTurnActor) {
                stopAnim = spine.resolveAnimationName(spine.getAngleSuffix() + "_end")
                if (!scene.getSpineObject().getState().hasAnimation(stopAnim)) {
                    stopAnim = null
                }
            }
        }

        if (stopAnim == null) {
            // Without a stop animation the command never finishes by itself; it is left to
            // update2.
            severe("${scene.nav.getName()} CommandStopMove.set() Can't find animation to stop walking")
            return
        }

        if (!trimFactor.isNaN()) {
            trackStop = scene.getActivityMixer().setAnimation(
                trackIndex = 0,
                animationParams = AnimationParams(stopAnim, isLoop = false, isContinues = false)
            ) ?: error("Required value was null.")

            // f1 = 0.5 - sin(asin(1 - 2t²)/3); e.g. trimFactor 0 gives asin(1)=π/2 and f1 = 0.5 -
            // sin(π/6) = 0, trimFactor 1 gives f1 = 1.
            val asinF = asin((1f - trimFactor * trimFactor * 2f).toDouble()).toFloat()
            val f1 = 0.5f - sin((asinF / 3f).toDouble()).toFloat()
            trackStop.setTrackDuration(trackStop.getTrackDuration() * f1)

            // Queued as continuation on the same track with a 0.25 s mix, its time set at the end
            // so it holds the last pose.
            val tracStop2 = scene.getActivityMixer().setAnimation(
                trackIndex = 0,
                animationParams = AnimationParams(stopAnim, isLoop = false, isContinues = true)
            )
            if (tracStop2 != null) {
                tracStop2.setMixDuration(0.25f)
                tracStop2.setTrackTime(tracStop2.getTrackDuration())
            }
        } else {
            scene.runTransitionAnimations(scene.getSpine().getAnimationNames()[0], stopAnim, false)
            trackStop = scene.getSpine().getTrackEntries()[0] ?: error("Required value was null.")
        }

        // A run is demoted to walk so the stop plays from walking state.
        if (scene.getSpine().getBaseAnimationKey() == "run") scene.startWalk()
    }
}
