/*
 * Provides the shared base for the dog's scripted behaviours on top of WalkBehavior. It fixes
 * actor speed and blocks level changes. It eases worldZ over time in onUpdate and holds an ordered
 * table of blend durations between clips. Its inner commands play a clip, toggle head control, or
 * howl. The dog accessor casts the actor for all of them.
 */
package app.dog

import actor.command.ScriptCommand
import animal.CatPose
import animal.WalkBehavior
import app.level.Level
import events.EventBus
import geom.Vec2
import kotlin.math.exp
import kotlin.math.min

abstract class DogBase(id: String = "dog") : WalkBehavior(id) {

    /**
     * Remaining settle time in seconds. While it is positive, onUpdate counts it down and eases
     * worldZ toward targetWorldZ.
     */
    private var zSettleTime = 0f
    private var targetWorldZ = 0f
    private val movement = Vec2(0f)

    init {
        // This runs before any subclass initializer, so subclasses start at speed 2.0 unless they
        // change it.
        actorConfig.speed = 2.0f
    }

    /**
     * Adds the dog's idle, pose-change, dig and howl clips to the inherited set. Because this is a
     * union, every parent entry is kept.
     */
    override val walkRunAnimations: Set<String>
        get() = super.walkRunAnimations + setOf(
            "idle/sniffing",
            "sit/old/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "pose_change/stand_to_sit",
            "pose_change/sit_to_lie",
            "idle/digs_active",
            "idle/digs",
            "sit/old/howls",
            "idle/be_friends",
            "pose_change/sit_to_stand"
        )

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        // Converts milliseconds to seconds and caps the step at 0.1 s. A 16 ms frame gives 0.016,
        // and a 500 ms stall gives only 0.1.
        val min = min(0.001f * deltaMs, 0.1f)
        if (zSettleTime > 0f) {
            // Each 0.016 s step multiplies the remaining gap by exp(-0.048), about 0.953, so a gap
            // of 10 shrinks to about 9.53. The countdown can dip below zero, and easing then
            // stops.
            zSettleTime -= min
            // Eases worldZ exponentially toward the target while the settle time lasts
            actor.worldZ = targetWorldZ + (actor.worldZ - targetWorldZ) * exp(-min * 3.0f)
        }
    }

    /**
     * Refuses every level change, whatever the pair of levels.
     */
    override fun isLevelAllowed(from: Level.LevelId, to: Level.LevelId): Boolean {
        return false
    }

    /**
     * Rules are checked top to bottom and the first match wins, so exact pairs must stay above
     * broader prefix rules. For example, idle/seat to jump/default gets 0.5 only because that rule
     * precedes the general idle/ to jump/default rule, which gives 0.3.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving any entrance_script clip is instant, ahead of every other rule.
        if (cur.startsWith("entrance_script/")) {
            return 0f
        }
        if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            return 0.3f
        }
        if (cur == "walk/default" && next.startsWith("walk/turn")) {
            return 0.05f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
            return 0f
        }
        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }
        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }
        if (cur == "walk/default" && next.startsWith("walk/stay")) {
            return 0.3f
        }
        // This uses startsWith, so any walk/default variant reached from walk/stay also gets 0.6.
        if (cur == "walk/stay" && next.startsWith("walk/default")) {
            return 0.6f
        }
        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") {
            return 0.1f
        }
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") {
            return 0.2f
        }
        // This applies from any clip not matched above, so entrance_script clips still get 0 here.
        if (next == "jump/default_head_stick") {
            return 0.3f
        }
        if (cur == "idle/seat" && next == "jump/default") {
            return 0.5f
        }
        if (cur.startsWith("idle/") && next == "jump/default") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }
        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }
        if (cur == "jump/default" && next == "run/end") {
            return 0.2f
        }
        // Prefix rules follow. Any walk/tracks/ target takes 0.35 unless an earlier exact pair
        // matched.
        if (next.startsWith("walk/tracks/")) {
            return 0.35f
        }
        // Because this precedes the last rule, idle/tracks/head_stick_up also matches and gets 0
        // instead of the 0.5 given to other idle/tracks/head_ clips.
        if (next.startsWith("idle/tracks/head_stick")) {
            return 0f
        }
        return if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) {
            0.5f
        } else {
            // Pairs with no rule fall back to the inherited durations.
            super.getTransitionDuration(cur, next)
        }
    }

    /**
     * Casts on every access, and throws ClassCastException if the actor is not a Dog.
     */
    val dog: Dog
        get() = actor as Dog

    /**
     * Makes the actor visible and plays the named clip on track 0 without looping. Each update
     * tick is forwarded to updateWaitTrack for track 0.
     */
    inner class AnimationAction(private val animationName: String) : ScriptCommand() {
        override fun describe(): String {
            return category
        }

        override fun update(f: Float) {
            updateWaitTrack(0, f)
        }

        override fun execute() {
            // Only the two petting clips reset the mixer before playing.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                activityMixer.reset()
            }
            actor.isVisible = true
            activityMixer.play(0, animationName, false)
        }

        private val category = "action"
    }

    /**
     * Calls finish right after setting head control, so the command completes within execute.
     */
    inner class HeadAllowAction(private val allowed: Boolean) : ScriptCommand() {
        override fun describe(): String {
            return label
        }

        override fun execute() {
            dog.setHeadEnabled(allowed)
            finish()
        }

        private val label: String = "allowHead($allowed)"
    }

    inner class HowlAction(private val count: Int) : ScriptCommand() {
        override fun describe(): String {
            return label
        }

        override fun update(f: Float) {
            updateWaitTrack(0, f)
        }

        override fun execute() {
            actor.isVisible = true
            // Zeroes all three velocity components in place before the howl starts.
            val vec = actorConfig.velocity
            vec.data[0] = 0.0f
            vec.data[1] = 0.0f
            vec.data[2] = 0.0f
            var times = count
            // A count of 0 still howls once. A negative count gives an empty range, so nothing
            // plays.
            if (times == 0) {
                times = 1
            }
            // All iterations run inside one execute call. With count 3, the sound, the clip and
            // the dog_bark event are each issued three times in a row.
            for (i in 0 until times) {
                soundPlayer.playSound("village_dog_howl")
                activityMixer.play(0, "sit/old/howls", false, true)
                // The event's source is the outer DogBase, not this command.
                eventBus.post(EventBus.Event("dog_bark", this@DogBase))
            }
        }

        private val label = "howl"
    }

    companion object Companion

    /**
     * Calls detachSprite after the parent's dispose, so subclasses override that hook instead of
     * dispose.
     */
    override fun dispose() {
        super.dispose()
        detachSprite()
    }

    /** The script lets go of the dog ([dispose]). */
    protected open fun detachSprite() {}

    /** Brings the dog down to lie ([lie]) or to sit, playing the pose changes. */
    fun Prepare(lie: Boolean): ScriptCommand = PoseChangeAction(if (lie) CatPose.LIE else CatPose.SIT)

    /** Plays [name] once ([AnimationAction]). */
    fun PlayAnimation(name: String): ScriptCommand = AnimationAction(name)
}
