/*
 * Scripts a duck episode for the grandpa actor: it leaves home, jumps into the water, swims back
 * and forth over several rounds, then comes ashore and goes home. onStart hides the actor at node
 * 2, picks a skin and queues an approach that always ends in a jump. Each onEnter then queues
 * either another randomized swim round or the home sequence. The inner commands share targetX and
 * remainingDistance, and every movement goal is measured from node 18's x coordinate.
 * modeAnimation, set by the mode commands, drives both pickDirectionalAnimation and the speed
 * callback.
 */
package app.grandpa

import actor.command.DelayCommand
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import geom.Vec2
import kotlin.random.Random
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundEvent

class DuckSwimScene : BaseScene("grandpa_duck_swimming") {
    /**
     * Swim rounds left before heading home; nextInt excludes its upper bound, so this is 4 to 8.
     */
    private var attemptsLeft = Random.nextInt(4, 9)
    /**
     * Milliseconds, computed in onStart and used as the upper bound of the sit-back delay.
     */
    private var duration = 0L
    /**
     * Absolute x goal written by whichever movement command runs last; its sign relative to the
     * start is kept in remainingDistance.
     */
    private var targetX = 0f
    private var remainingDistance = 0f
    private var modeAnimation: String? = null
    private lateinit var splashSound: SoundEvent

    private inner class QuackAction : ScriptCommand() {
        override fun describe() = "duckQuack"

        override fun execute() {
            activityMixer.play(0, "duck/krya_krya", false)
        }

        /**
         * The speed factor is lowered to 0.2 only while updateWaitTrack runs, then restored, so
         * other commands see the original value.
         */
        override fun update(dt: Float) {
            val wam = actorConfig
            val tmp = wam.getSpeedFactor()
            wam.setSpeedFactor(0.2f)
            updateWaitTrack(0, dt)
            wam.setSpeedFactor(tmp)
        }
    }

    private inner class FlipAction(private val direction: Int) : ScriptCommand() {
        override fun describe() = "duckFlip"

        override fun execute() {
            // When the duck already faces the requested way, the command ends at once with no
            // rotation played.
            if (this@DuckSwimScene.direction == direction) {
                finish()
                return
            }
            // Rotation runs twice: the first pass ends in runFlip, which records the new direction
            // and replays it with zero mix so the second pass does not blend.
            val track = activityMixer.play(0, "duck/rotation", false)
            track?.runOnComplete { runFlip() }
        }

        /**
         * Brakes toward zero velocity at rate 0.2 for the whole turn.
         */
        override fun update(dt: Float) {
            actorConfig.approachVelocity(Vec2(0f), 0.2f, dt)
        }

        private fun runFlip() {
            this@DuckSwimScene.direction = direction
            val track =
                activityMixer.playAnimation(0, AnimationParams("duck/rotation", false, false, true))
            track?.mixDuration = 0f
            track?.runOnComplete { scheduleFlipDone() }
        }

        /**
         * Finishing is posted to the thread controller rather than done inside the spine
         * completion callback.
         */
        private fun scheduleFlipDone() = landscapeView.getThreadController().post { finishFlip() }

        private fun finishFlip() = finish()
    }

    private inner class SwimAction(private val distance: Float) : ScriptCommand() {
        override fun describe() = "duckSwim"

        override fun execute() {
            // Goal is node 18's x plus distance, e.g. node at 100 and distance 850 give targetX
            // 950; from worldX 300 remainingDistance is 650, so the duck swims right.
            val pos = nav.getNode(18).getPosition().getCoords()
            targetX = pos[0] + distance
            remainingDistance = targetX - actor.worldX
            activityMixer.play(0, "duck/swimming", true)
        }

        /**
         * Target speed is 2.5 times effectiveScale in the direction of remainingDistance; the
         * command ends once worldX reaches or passes targetX on that side. With remainingDistance
         * exactly 0 the goal speed is zero and neither check fires.
         */
        override fun update(dt: Float) {
            actorConfig
                .approachVelocity(Vec2(2.5f * spine.effectiveScale * Math.signum(remainingDistance), 0f), 2f, dt)
            if (remainingDistance > 0 && actor.worldX >= targetX)
                finish()
            else if (remainingDistance < 0 && actor.worldX <= targetX)
                finish()
        }
    }

    private inner class SlideAction(private val distance: Float) : ScriptCommand() {
        override fun describe() = "duckSlide"

        override fun execute() {
            val pos = nav.getNode(18).getPosition().getCoords()
            targetX = pos[0] + distance
            remainingDistance = targetX - actor.worldX
            activityMixer.play(0, "duck/swimming_idle", true)
        }

        /**
         * Coasts without propulsion, easing to zero at rate 0.3, and ends at the target or when
         * horizontal speed drops under 0.1, whichever comes first.
         */
        override fun update(dt: Float) {
            actorConfig.approachVelocity(Vec2(0f), 0.3f, dt)
            if (remainingDistance > 0 && actor.worldX >= targetX) finish()
            else if (remainingDistance < 0 && actor.worldX <= targetX) finish()
            else if (Math.abs(actorConfig.velocity.getComponents()[0]) < 0.1f) finish()
        }
    }

    private inner class SitBackAction(private val distance: Float) : ScriptCommand() {
        override fun describe() = "duckSitBack"

        override fun execute() {
            val pos = nav.getNode(18).getPosition().getCoords()
            targetX = pos[0] + distance
            remainingDistance = targetX - actor.worldX
            activityMixer.play(0, "duck/swimming_idle2", true)
        }

        /**
         * Same stopping rules as SlideAction; getTransitionDuration gives this idle animation a
         * 0.8 blend.
         */
        override fun update(dt: Float) {
            actorConfig.approachVelocity(Vec2(0f), 0.3f, dt)
            if (remainingDistance > 0 && actor.worldX >= targetX) finish()
            else if (remainingDistance < 0 && actor.worldX <= targetX) finish()
            else if (Math.abs(actorConfig.velocity.getComponents()[0]) < 0.1f) finish()
        }
    }

    private inner class JumpAction : ScriptCommand() {
        /**
         * Lazy, so it is read on first use in execute: true when the first animation name contains
         * "run", meaning the duck arrived running.
         */
        private val afterRun by lazy { spine.animationNames[0].contains("run") }
        override fun describe() = "jump"

        private lateinit var track: SpineTrackEntry
        private var splashed = false
        private var splashFrame = 0

        override fun execute() {
            if (afterRun) {
                // Splash waits until frame 40 after a run and frame 70 from a standstill.
                splashFrame = 40
                track = checkNotNull(activityMixer.play(0, "duck/jump_after_run", false))
            } else {
                splashFrame = 70
                track = checkNotNull(activityMixer.play(0, "duck/jump_water", false))
            }
        }

        override fun update(dt: Float) {
            var frame = track.getCurrentFrame()
            // Multiplier is 2 throughout after a run, otherwise 2 only from frame 25 on; before
            // that the duck holds still.
            val speed = if (afterRun || frame >= 45 || frame >= 25f) 2f else 0f
            actorConfig.approachVelocity(
                Vec2(speed * spine.walkSpeed * spine.effectiveScale, 0f),
                2.0f,
                dt
            )
            // Spawn the splash once the jump passes its splash frame
            if (frame > splashFrame && !splashed) {
                // Flag keeps the splash to one spawn per jump; the splash sits 50 units ahead, at
                // height 10 and one unit in front on z.
                splashed = true
                val splash = gameContext.getVillageSpines().createSpineActor()
                splash.worldX = actor.worldX + 50f
                splash.worldY = 10f
                splash.worldZ = actor.worldZ - 1f
                soundPlayer.play(splashSound)
                splash.setVisible(true)
                splash.spine.getState().clearTrack(0)
                splash.spine.getState().setAnimation(0, "animation", false)
            }
            if (track.isComplete()) finish()
        }
    }

    private inner class ComeAshoreAction : ScriptCommand() {
        override fun describe() = "duckComeAshore"

        /**
         * Only components 0 and 2 of the velocity are zeroed; component 1 is left as it was.
         */
        override fun execute() {
            val velocity = actorConfig.velocity
            val zero = Vec2(0f)
            velocity.getComponents()[0] = zero.getCoords()[0]
            velocity.getComponents()[2] = zero.getCoords()[1]
            activityMixer.play(0, "duck/get_out_of_water", false)
        }

        override fun update(dt: Float) {
            val track = spineObject.getState().getCurrent(0)
            val trackName = track?.getAnimationName() ?: ""
            // While the climb-out animation plays, worldX moves left by 33 units per unit of dt.
            if (trackName == "duck/get_out_of_water") {
                actor.worldX = actor.worldX - 33f * dt
            }
            val current = spine.trackEntries[0]
            if (current != null && current.isComplete()) finish()
        }
    }

    private inner class RunModeAction : ScriptCommand() {
        override fun describe() = "duckSetModeRun"

        /**
         * Shows the actor, switches to running and sets modeAnimation, then finishes in the same
         * step.
         */
        override fun execute() {
            actor.setVisible(true)
            startRun()
            modeAnimation = "duck/run"
            finish()
        }
    }

    private inner class WalkModeAction : ScriptCommand() {
        override fun describe() = "duckSetModeWalk"

        override fun execute() {
            actor.setVisible(true)
            startWalk()
            modeAnimation = "duck/walk"
            finish()
        }
    }

    /**
     * Swim to +850 (maybe quack), turn to direction 1, then 20% of the time a short swim to +450
     * ends the round; otherwise swim to +650, with independent 50% chances to slide toward +250,
     * sit back toward +850 with a wait, and quack.
     */
    private fun queueSwimSequence() {
        addCommand(SwimAction(850f))
        if (Random.nextFloat() < 0.5f) {
            addCommand(QuackAction())
        }
        addCommand(FlipAction(1))
        if (Random.nextFloat() < 0.2f) {
            addCommand(SwimAction(450f))
            return
        }

        addCommand(SwimAction(650f))
        if (Random.nextFloat() < 0.5f) {
            addCommand(SlideAction(250f))
        }
        if (Random.nextFloat() < 0.5f) {
            addCommand(SitBackAction(850f))
            // Wait lies between 4000 ms and duration, e.g. a behaviour factor of 0.5 gives
            // duration 10500.
            addCommand(DelayCommand(getDelays().between(4000, duration)))
        }
        if (Random.nextFloat() < 0.5f) {
            addCommand(QuackAction())
        }
    }

    /**
     * Faces direction 1 if needed, swims to +120, climbs out, walks to node 2, waits for the door,
     * plays the home-in pair and finishes the scene.
     */
    private fun queueHomeSequence() {
        if (grandpa.direction != 1) {
            addCommand(FlipAction(1))
        }
        addCommand(SwimAction(120f))
        addCommand(ComeAshoreAction())
        addCommand(WalkModeAction())
        addCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        addCommand(WaitDoorCommand())
        addCommand(GrandpaActor.HomeInScript(grandpa).also {
            it.enabled = false
            it.animPairValue = (Pair("duck/home_in", "open_home_in"))
        })
        addCommand(FinishCommand())
    }

    override fun onEnter() {
        // Goes home when rounds run out or mapTools asks to stop; otherwise turns to direction 2
        // for another round and uses one attempt.
        if (attemptsLeft == 0 || mapTools.shouldStop()) {
            queueHomeSequence()
        } else {
            addCommand(FlipAction(2))
            queueSwimSequence()
            attemptsLeft--
        }
    }

    override fun isReady(): Boolean {
        // Adds a requirement that the current temperature is at least 20.
        return super.isReady() && mapTools.current.temperature.value >= 20f
    }

    /**
     * Speed callback: fixed 0.1 for the quack, runSpeed for the active run mode, scaled walkSpeed
     * for the active walk mode, NaN for any other name.
     */
    private fun resolveAnimationDuration(name: String, dt: Float): Float =
        when {
            name == "duck/krya_krya" -> 0.1f
            name == modeAnimation && name.contains("run") -> spine.runSpeed
            name == modeAnimation -> spine.walkSpeed * spine.effectiveScale
            else -> Float.NaN
        }

    /**
     * Once a mode command has set modeAnimation it wins over the inherited directional choice.
     */
    override fun pickDirectionalAnimation(dt: Float, arriving: Boolean): String = modeAnimation
        ?: super.pickDirectionalAnimation(dt, arriving)

    override fun onStart() {
        // e.g. a factor of 0 gives 6000 ms and a factor of 1 gives 15000 ms.
        duration = ((6 + 9 * walkBehavior.getFactor()) * 1000).toLong()
        // Inertia mode lets approachVelocity ease speeds in and out instead of setting them
        // directly.
        actorConfig.inertiaMode = SpineActor.InertiaMode.INERTIA
        spine.setValueCallback(::resolveAnimationDuration)

        val pos = nav.getNode(2).getPosition().getCoords()
        actor.worldX = pos[0]
        actor.worldZ = pos[1] + 2f
        actor.setVisible(false)
        splashSound = gameContext.soundManager.getSound("village/village_splash.ogg")
        grandpa.setSkinName(BaseScene.skinNames.random(Random))
        // Flag 1 spawns the duck straight at node 18 facing direction 2; otherwise 70% of the time
        // it runs at speed 8 to offset (-20, 40), and else walks to (0, 40). Every branch ends in
        // the jump.
        if (hasFlag(1)) {
            spawn(18, 0f, 40f)
            direction = 2
        } else if (Random.nextFloat() < 0.7f) {
            spine.runSpeed = 8f
            val to = Vec2(-20f, 40f)
            exitHome()
            addCommand(RunModeAction())
            addCommand(MoveAction(18, to))
            addCommand(WalkModeAction())
        } else {
            exitHome()
            addCommand(WalkModeAction())
            addCommand(MoveAction(18, Vec2(0f, 40f)))
        }
        addCommand(JumpAction())
    }

    override fun getTransitionDuration(cur: String, next: String): Float =
        if (next == "duck/swimming_idle2") {
            0.8f
        } else if (next.contains("home_out")) {
            0f
        } else {
            super.getTransitionDuration(cur, next)
        }

    /**
     * Returns the same home-out pair for every index.
     */
    override fun getHandSlotPair(index: Int): Pair<String, String> = Pair("duck/home_out", "open_home_out")

    companion object
}
