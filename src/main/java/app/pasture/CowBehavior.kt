/*
 * Shared base for cow scripts: it sets the actor speed to 4, tunes the blend times between cow
 * animations and supplies the activities that scripts queue. Each activity plays one animation in
 * execute and waits on that track in update. The two graze-step activities also tick
 * cow.updateSteps(2) every frame, so tracks 1 and 2 keep firing while the body steps. When a step
 * finishes, it records on Cow.state which step was taken.
 */
package app.pasture

import actor.command.ScriptCommand
import animal.WalkBehavior
import collection.MathUtils
import landscape.spine.AnimationParams
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class CowBehavior : WalkBehavior("cow") {
    override fun doStart() {
        super.doStart()
        actorConfig.speed = 4f
    }

    /**
     * The first matching rule wins. For example, "walk/default" to "walk/turn" gets 0.2 s, not the
     * 0.35 s of the general turn rule below it.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == "pasture/default_head_pinching_grass" || next == "pasture/default_head_pinching_grass") return 0.8f
        if (cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        if (next == "pasture/default_1_step") return 0.2f
        if (next == "walk/turn") return 0.35f
        return super.getTransitionDuration(cur, next)
    }

    inner class GrazeStepLeftActivity : ScriptCommand() {
        private val activityName = "grazeStepLeft"

        override fun describe(): String {
            return activityName
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
            // Runs the secondary-track timers while the step plays.
            cow.updateSteps(2)
        }

        override fun execute() {
            activityMixer.playAnimation(0, AnimationParams("pasture/default_2_step", false))
        }

        override fun finish() {
            super.finish()
            cow.state = Cow.StepState.LEFT_STEP
        }
    }

    inner class GrazeStepRightActivity : ScriptCommand() {
        private val activityName = "grazeStepRight"

        override fun describe(): String {
            return activityName
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
            cow.updateSteps(2)
        }

        override fun execute() {
            activityMixer.playAnimation(0, AnimationParams("pasture/default_1_step", false))
            // Makes track 2's grass pinching due almost at once, right as the right step begins.
            cow.resetTimer(2)
        }

        override fun finish() {
            super.finish()
            cow.state = Cow.StepState.RIGHT_STEP
        }

    }

    /**
     * The as-cast throws ClassCastException if the actor is not a Cow.
     */
    protected val cow: Cow get() = actor as Cow

    inner class MooActivity(animName: String) : ScriptCommand() {
        private val activityName = animName

        override fun describe(): String {
            return "moo"
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
        }

        override fun execute() {
            // The sound listener is attached only when the mixer returns an entry.
            val entry = activityMixer.playAnimation(0, AnimationParams(activityName, false))
            if (entry != null) {
                entry.setListener { state, type, trackEntry, eventName ->
                    playMooSound(state, type, trackEntry, eventName)
                }
            }
        }

        private fun playMooSound(
            state: SpineAnimationState,
            type: Int,
            trackEntry: SpineTrackEntry,
            eventName: String
        ) {
            // Only "snd" events (event type 5) play a sound; other events are ignored.
            if (type == 5 && eventName == "snd") {
                // "idle/moo_1" picks one of three moo sounds at random, and any other moo
                // animation plays "moo-02".
                val name = if (this.activityName == "idle/moo_1") {
                    MathUtils.randomItem(arrayOf("moo-01", "moo-03", "moo-04"))
                } else {
                    "moo-02"
                }
                this@CowBehavior.soundPlayer.play("core/${name}", volume = 2f)
            }
        }
    }

    inner class WalkPastureStopActivity : ScriptCommand() {
        private val activityName = "walkPastureStop"

        override fun describe(): String {
            return activityName
        }

        override fun update(dt: Float) {
            // The head-up plays and waits on track 2, so track 0 keeps its current body animation.
            updateWaitTrack(2, dt)
        }

        override fun execute() {
            activityMixer.playAnimation(2, AnimationParams("idle/head_up", false))
        }
    }

    companion object
}
