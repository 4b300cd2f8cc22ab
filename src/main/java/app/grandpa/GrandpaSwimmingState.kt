/*
 * Runs a swimming scene: onStart creates the splash actors, sets the grandpa's skin and queues one
 * of three ways to reach the water at node 18 (spawning there, running out of the house, or
 * walking out and testing the water), always followed by a jump. Each later onEnter queues one
 * more swim round of surfacing, idling, swimming and diving, and after the counted rounds a
 * sequence that brings him ashore and home. The nested commands share the scene's splash actors
 * and the targetX and swimDistance fields, so they rely on running one after another in queue
 * order.
 */
package app.grandpa

import actor.command.DelayCommand
import actor.command.FinishCommand
import actor.command.IdleCommand
import actor.command.MoveAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import app.grandpa.GrandpaActor.HomeInScript
import geom.Vec2
import kotlin.random.Random
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundAsset
import village.VillageLandscape

class GrandpaSwimmingState : BaseScene("grandpa_swimming") {
    // Swim rounds left before coming ashore
    private var idleCount = Random.nextInt(5, 10)
    private lateinit var splashSound: SoundAsset
    /**
     * Set by SwimAction.execute and read by its update; the sign of swimDistance gives the swim
     * direction.
     */
    private var targetX = 0f
    private var swimDistance = 0f
    private var runAnim: String? = null
    /**
     * Assigned in onStart; any action that touches splash or splashLoop before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var splash: SpineActor
    lateinit var splashLoop: SpineActor
    override fun isReady(): Boolean =
        super.isReady() && mapTools.canSwim()

    inner class JumpAction() : ScriptCommand() {
        private val actionName = "jump"
        private lateinit var track: SpineTrackEntry
        private var jumpFrame = 0
        private var jumped = false
        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            val frame = track.currentFrame
            // Eases the actor's velocity toward zero each frame during the jump.
            actorConfig.approachVelocity(Vec2(0f), 2f, dt)
            // The jumped flag makes the splash and sound fire once, on the first frame past
            // jumpFrame.
            if (!jumped && frame > jumpFrame) {
                jumped = true
                splash.worldX = actor.worldX + 250f
                splash.worldY = 10f
                splash.worldZ = actor.worldZ
                splash.visible = true
                splash.spine.setAnimation(0, "animation", false, false)
                soundPlayer.play(splashSound)
            }
            if (track.isComplete()) {
                // Shifts him along x once the jump track completes; 234.37498 equals 150 times the
                // 1.5624999 factor used in the other actions.
                actor.worldX += 234.37498f
                finish()
            }
        }

        override fun execute() {
            // Coming from a run uses the run jump, splashing at frame 40 with no mix; otherwise
            // the standing jump splashes at frame 70.
            if (spine.animationNames.get(0).contains("run")) {
                jumpFrame = 40
                track = checkNotNull(activityMixer.playAnimation(0, AnimationParams("swimming/jump_after_run", false, mixDuration = 0f)))
            } else {
                jumpFrame = 70
                track = checkNotNull(activityMixer.play(0, "swimming/jump_water", false))
            }
        }
    }

    inner class TryWaterAction() : ScriptCommand() {
        private val actionName = "try_water"
        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            // Keeps the swim splash loop hidden while waiting for track 0 to finish or be cleared.
            splashLoop.alpha = 0f
            val track = spine.trackEntries.get(0)
            if (track != null && !track.isComplete()) {
                return
            }
            finish()
        }

        override fun execute() {
            // Either testing animation with equal chance.
            val isDcHint = random.nextBoolean()
            if (isDcHint) {
                activityMixer.play(0, "swimming/testing_water", false)
            } else {
                activityMixer.play(0, "swimming/testing_water2", false)
            }
        }
    }

    inner class DiveAction() : ScriptCommand() {
        private val actionName = "dive"
        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            splashLoop.alpha = 0f
            val track = spine.trackEntries.get(0)
            if (track != null && !track.isComplete()) {
                return
            }
            finish()
        }

        override fun execute() {
            activityMixer.play(0, "swimming/dive", false)
            splash.worldX = actor.worldX
            splash.worldY = 10f
            splash.worldZ = actor.worldZ - 1f
            splash.spine.state.clearTrack(0)
            // Cleared first so the splash restarts, then queued with a 0.6 second delay.
            splash.spine.state.addAnimation(0, "animation2", false, 0.6f)
        }
    }

    inner class SwimAction(private val swimLength: Int) : ScriptCommand() {
        private val actionName = "swim"
        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            // Moves toward targetX at 50 × 1.5624999 ≈ 78.1 units per second times the spine
            // scale, in the direction of swimDistance's sign.
            actor.worldX = actor.worldX + Math.signum(swimDistance) * dt * 50f * 1.5624999f * spine.effectiveScale
            // Keeps the splash loop about 54.7 units behind him.
            splashLoop.worldX = actor.worldX - Math.signum(swimDistance) * 35f * 1.5624999f
            splashLoop.worldZ = actor.worldZ
            // Finishes once he has reached or passed targetX from the side he started on.
            val movedFar = swimDistance > 0 && actor.worldX >= targetX || swimDistance < 0 && actor.worldX <= targetX
            if (movedFar) {
                finish()
                if (swimDistance > 0) splashLoop.visible = false else splashLoop.alpha = 0f
            }
        }

        override fun execute() {
            val target = nav.node(18).position
            // E.g. node 18 at x 100 and swimLength 120 give targetX ≈ 287.5; from x 400,
            // swimDistance is about -112.5, so he swims toward lower x.
            targetX = target.coords[0] + swimLength * 1.5624999f
            swimDistance = targetX - actor.worldX
            // Plays the start once, then the looping swim after it.
            activityMixer.play(0, "swimming/swim_start", true)
            activityMixer.playNext(0, "swimming/swim", true, true)
            splashLoop.spine.setAnimation(0, "animation", true, false)
            splashLoop.alpha = 0.5f
            splashLoop.visible = true
            splashLoop.spine.visible = true
        }
    }

    inner class SurfaceAction(private val delay: Int) : ScriptCommand() {
        private val actionName = "surface"
        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            splashLoop.alpha = 0f
            val track = spine.trackEntries.get(0)
            if (track != null && !track.isComplete()) {
                return
            }
            finish()
        }

        override fun execute() {
            // The constructor value is written to direction; the queue passes 2 and then 1.
            direction = delay
            activityMixer.play(0, "swimming/float", false)
            splash.worldX = actor.worldX
            splash.worldY = 10f
            splash.worldZ = actor.worldZ - 1f
            splash.spine.state.setAnimation(0, "animation2", false)
        }
    }

    inner class IdleSwimAction(remainingMs: Int) : IdleCommand(remainingMs) {
        private val actionName = "idleSwim"
        override fun describe(): String {
            return actionName
        }

        override fun execute() {
            activityMixer.play(0, "swimming/idle", true)
        }
    }

    inner class HomeRunOutAction() : ScriptCommand() {
        private val actionName = "homeRunOut"
        override fun finish() {
            super.finish()
            // Runs the base finish first, then drops the pseudoZ override set in execute.
            actor.pseudoZ = Float.NaN
        }

        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            val track = spine.trackEntries.get(0)
            // No track-0 entry means there is nothing to wait for, so the command ends.
            if (track == null) {
                finish()
                return
            }
            // trackTime plus remaining time is the track's end, so this finishes once less than
            // 0.6 seconds remain: e.g. trackTime 1.5 with 0.4 left gives end 1.9, and 1.5 > 1.3.
            val chainEnd = track.trackTime + track.trackRemainingTime
            if (track.isComplete() || track.trackTime > chainEnd - 0.6f) {
                finish()
                return
            }
        }

        override fun execute() {
            direction = 2
            val home = nav.node(2).position
            actor.worldX = home.coords[0]
            actor.worldY = 0f
            actor.worldZ = home.coords[1]
            // Sets pseudoZ just above VillageLandscape.homePseudoZ until finish resets it to NaN.
            actor.pseudoZ = VillageLandscape.homePseudoZ + 1f
            actor.visible = true
            activityMixer.play(0, "home_out/home_out_run", false)
            // The door plays its run-out opening, then loops idle.
            gameContext.doorController.playAnimation("open_home_out_run", timeScale)
            gameContext.doorController.playAnimation("idle", timeScale, true)
        }
    }

    inner class ComeAshoreAction() : ScriptCommand() {
        private val actionName = "comeAshore"
        override fun describe(): String {
            return actionName
        }

        override fun update(dt: Float) {
            val entry = spineObject.state.getCurrent(0)
            if (entry != null && entry.animationName == "swimming/get_out_of_water") {
                // Walks him toward lower x at 33 × 1.5624999 ≈ 51.6 units per second, only while
                // the climb-out animation is current.
                actor.worldX -= dt * 33f * 1.5624999f
            }
            val track = spine.trackEntries.get(0)
            if (track != null && track.isComplete()) {
                finish()
            }
        }

        override fun execute() {
            val velocity = actorConfig.velocity
            val localPoint = Vec2(0f)
            // Zeroes the first and third velocity components before climbing out.
            velocity.data[0] = localPoint.coords[0]
            velocity.data[2] = localPoint.coords[1]
            activityMixer.play(0, "swimming/get_out_of_water", false)
            activityMixer.playNext(0, "swimming/shake_after_water", false, true)
        }
    }

    override fun onStart() {
        actorConfig.inertiaMode = SpineActor.InertiaMode.INERTIA
        splash = gameContext.spines.createSplash()
        splashLoop = gameContext.spines.createSplashLoop()
        spine.setValueCallback { name, dt -> this.getSpeed(name, dt) }
        val home = nav.node(2).position
        actor.worldX = home.coords[0]
        actor.worldZ = home.coords[1] + 2f
        actor.visible = false
        splashSound = SoundAsset("village/village_splash.ogg")
        val skins = BaseScene.skinNames
        val random = Random
        grandpa.setSkinName(skins.random(random))
        // Flag 1 skips the walk in: he appears at node 18 offset (0, 40), already facing direction
        // 2.
        if (hasFlag(1)) {
            spawn(18, 0f, 40f)
            direction = 2
        } else if (random.nextFloat() < 0.7f) {
            spine.runSpeed = 8f
            val tp = Vec2(-50f, 40f)
            addCommand(WaitDoorCommand())
            addCommand(Spawn())
            addCommand(HomeRunOutAction())
            addCommand(SetModeCommand("run"))
            addCommand(MoveAction(18, tp))
            addCallback {
                log("after run")
            }
        } else {
            exitHome()
            // Stretches only while walkBehavior is active and the human is not busy.
            if (walkBehavior.isActive() && !human.isBusy) {
                addCommand(StretchAction())
            }
            addCommand(SetModeCommand("walk"))
            addCommand(MoveAction(18, Vec2(50f, 40f)))
            addCommand(TryWaterAction())
        }
        // Every path ends in the jump, which picks its animation from whatever track 0 is playing
        // at that moment.
        addCommand(JumpAction())
    }
    private fun queueSwimActions() {
        // Delays fall between 3000 and 4999 ms because nextLong's upper bound is exclusive; a
        // round swims out to 550 and back to 120 scaled units past node 18, surfacing with
        // direction 2 and then 1.
        addCommand(DelayCommand(random.nextLong(3000L, 5000L)))
        addCommand(SurfaceAction(2))
        addCommand(IdleSwimAction(random.nextInt(1000, 5000)))
        addCommand(SwimAction(550))
        addCommand(DiveAction())
        addCommand(DelayCommand(random.nextLong(3000L, 5000L)))
        addCommand(SurfaceAction(1))
        addCommand(IdleSwimAction(random.nextInt(1000, 5000)))
        addCommand(SwimAction(120))
        addCommand(DiveAction())
    }

    private fun queueComeAshore() {
        addCommand(DelayCommand(500L))
        addCommand(SurfaceAction(1))
        addCommand(ComeAshoreAction())
        addCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        addCommand(WaitDoorCommand())
        // An enabled HomeInScript for grandpa runs after the door wait and before FinishCommand.
        val homeIn = HomeInScript(grandpa)
        homeIn.enabled = true
        addCommand(homeIn)
        addCommand(FinishCommand())
    }

    override fun onEnter() {
        // The loop body always returns, so it runs once: with rounds left it queues a round and
        // counts down, otherwise it queues the trip ashore.
        while (true) {
            if (idleCount != 0) {
                queueSwimActions()
                idleCount--
                return
            }
            queueComeAshore()
            return
        }
    }

    // Speed for the forced run animation; NaN for any other animation
    private fun getSpeed(name: String, f: Float): Float {
        if (name == runAnim) {
            // Run animations use runSpeed as is; any other name matching runAnim gets it scaled by
            // the spine scale.
            return if (name.contains("run")) {
                spine.runSpeed
            } else {
                spine.runSpeed * spine.effectiveScale
            }
        }
        return Float.NaN
    }

    /**
     * Zero mix makes float, swim and home-out animations cut in at once; swim_start blends over
     * 0.2 s, run over 0.3 s and swim to idle over 0.5 s.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next.contains("home_out")) return 0f
        return super.getTransitionDuration(cur, next)
    }

    override fun pickDirectionalAnimation(activity: Float, skinMode: Boolean): String {
        // A set runAnim overrides the base directional choice.
        if (runAnim != null) return checkNotNull(runAnim)
        return super.pickDirectionalAnimation(activity, skinMode)
    }

    companion object {
    }
}
