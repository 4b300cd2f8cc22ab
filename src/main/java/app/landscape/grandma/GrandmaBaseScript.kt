/*
 * Gives the grandma scripts a shared base on ScriptHuman: it installs GrandmaAnimator as
 * activityMixer and tunes walk speed, hand clips, rotation clips and blend times for her clips.
 * Subclasses override the same hooks again and fall back here through super. Clips played through
 * the mixer pass through GrandmaAnimator.playAnimation, which can clear her mirroring.
 */
package app.landscape.grandma

import app.commands.ScriptHuman
import home.HomeScript
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.LandscapeScript
import village.SpineAnimator

/** Shared foundation for grandma scene/action scripts (animator, direction hooks, timing). */
abstract class GrandmaBaseScript(id: String) : ScriptHuman(id) {
    /**
     * Replacing the inherited mixer routes every play through GrandmaAnimator, so the flip-reset
     * listener can be attached.
     */
    override val activityMixer: GrandmaAnimator = GrandmaAnimator(this)

    /**
     * Unchecked cast, so it throws ClassCastException if the running actor is not a GrandmaActor.
     */
    fun getGrandma(): GrandmaActor = actor as GrandmaActor

    /** Queues running [script] ([add]). */
    protected fun runTarget(script: ActivityEvent) = add(script)

    /** Mirrors (or unmirrors) her image. */
    fun setFlipped(flipped: Boolean) {
        actor.isFlipX = flipped
    }

    override fun getAnimationSpeedFor(i: Int, name: String): Float {
        return if (name == "walk/start") 0.75f else super.getAnimationSpeedFor(i, name)
    }

    override fun getHandAnimName(baseAnim: String, i: Int): String {
        return when (baseAnim) {
            "walk/end_left" -> "tracks/hand/end/hand_carry_left"
            "walk/end_right" -> "tracks/hand/end/hand_carry_right"
            else -> super.getHandAnimName(baseAnim, i)
        }
    }

    override fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
        return when {
            // Checks run in order. A clip containing milk/end, or a HomeScript clip played
            // forward, gets rotation/0. A HomeScript clip played backward gets no rotation clip.
            walkAnim.contains("milk/end") && forward -> "rotation/0"
            walkAnim in HomeScript.animations && forward -> "rotation/0"
            walkAnim in HomeScript.animations && !forward -> null
            else -> super.getRotationAnim(walkAnim, forward)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        return when (cur) {
            HomeScript.animations[1] -> 0f
            "tracks/hand/home_out/hand_carry_right", "tracks/hand/home_out/hand_carry_left" -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    inner class GrandmaAnimator(animateBridge: LandscapeScript) : SpineAnimator(animateBridge) {
        override fun playAnimation(track: Int, params: AnimationParams): SpineTrackEntry? {
            val trackEntry = super.playAnimation(track, params)
            // The listener is added only when track 0 starts the second HomeScript clip and an
            // entry came back. It clears the mirror on type 2, or on type 5 when the event is
            // named flip.
            if (track == 0 && params.name == HomeScript.animations[1] && trackEntry != null) {
                trackEntry.setListener { _, type, _, name ->
                    if (type == 2) {
                        this@GrandmaBaseScript.actor.isFlipX = false
                    } else if (type == 5 && name == "flip") {
                        this@GrandmaBaseScript.actor.isFlipX = false
                    }
                }
            }
            return trackEntry
        }
    }
}

/** Grandma, whom the script runs ([GrandmaBaseScript.getGrandma]). */
val GrandmaBaseScript.grandma: GrandmaActor
    get() = getGrandma()
