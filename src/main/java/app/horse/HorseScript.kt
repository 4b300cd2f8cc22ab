/*
 * Base for horse scripts on WalkBehavior. On start it sets the actor config speed to 4. It gives
 * subclasses the horse, a lazily built HorseConfig and three step commands. The two walk steps
 * play a pasture step on track 0 and, while waiting for it, call horse.playTrackAnimation(2) so
 * the tail and head timers can fire. getTransitionDuration sets mix times for pairs of animations,
 * and the first rule that matches wins.
 */
package app.horse

import actor.command.ScriptCommand
import animal.WalkBehavior
import kotlin.random.Random

abstract class HorseScript : WalkBehavior("horse") {

    override fun doStart() {
        super.doStart()
        actorConfig.speed = 4f
    }

    /**
     * Assumes the animal is a Horse; the cast fails otherwise.
     */
    protected val horse: Horse
        get() = animal as Horse

    /** The village as the horse's scenes see it. */
    protected val config: HorseConfig by lazy { HorseConfig(gameContext) }

    /** Queues [cmd] (as [addCommand]). */
    protected fun command(cmd: ScriptCommand) = addCommand(cmd)

    /** The script's random source ([random]). */
    protected fun random(): Random = random

    inner class WalkLeftStep : ScriptCommand() {
        private val animationName = "walk_left_step"

        override fun describe(): String {
            return animationName
        }

        override fun update(f: Float) {
            updateWaitTrack(0, f)
            horse.playTrackAnimation(2)
        }

        override fun execute() {
            // The actor is made visible before its first step animation plays.
            actor.isVisible = true
            activityMixer.play(0, Horse.trackNames[1], false)
        }
    }

    inner class WalkPastureStop : ScriptCommand() {
        private val animationName = "walk_pasture_stop"

        override fun describe(): String {
            return animationName
        }

        override fun update(f: Float) {
            // Waits on track 2, where head_up plays.
            updateWaitTrack(2, f)
        }

        override fun execute() {
            activityMixer.play(2, "tracks/head_up", false)
        }
    }

    inner class WalkRightStep : ScriptCommand() {
        private val animationName = "walk_right_step"

        override fun describe(): String {
            return animationName
        }

        override fun update(f: Float) {
            updateWaitTrack(0, f)
            horse.playTrackAnimation(2)
        }

        override fun execute() {
            actor.isVisible = true
            activityMixer.play(0, Horse.trackNames[0], false)
            // Backdates the head timer so a head animation follows soon after the right step
            // begins.
            horse.resetCooldown(2)
        }
    }

    /**
     * Order matters. For example, walk/default to the grass animation gets 0.8 from the third
     * rule, and run/end to trackNames[0] gets 0.4 before the general 0.2 rule for that target.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn"
        ) {
            return 0.2f
        } else if (cur == "walk/default" && next == "walk/end"
        ) {
            return 0.1f
        } else if (cur == Horse.trackNames[2] || next == Horse.trackNames[2]
        ) {
            return 0.8f
        } else if (cur == "walk/default" && next.startsWith("tracks/")
        ) {
            return 0.25f
        } else if (cur == "run/default" && next == "run/turn"
        ) {
            return 0.5f
        } else if (cur == "run/default" && next == "run/end"
        ) {
            return 0.25f
        } else if (cur == "run/end" && next == Horse.trackNames[0]
        ) {
            return 0.4f
        } else if (next == Horse.trackNames[0]
        ) {
            return 0.2f
        } else if (next == Horse.trackNames[3]
        ) {
            return 0.2f
        } else if (next == "walk/turn"
        ) {
            return 0.35f
        } else {
            return super.getTransitionDuration(cur, next)
        }
    }

    companion object {
    }
}
