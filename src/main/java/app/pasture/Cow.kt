/*
 * A cow on a Spine skeleton, driven by one of two scripts: the GrandmaCowActor moo script or the
 * WalkingCow walk script. Scripts started through runMoo or runWalk run only once loadAsync calls
 * back, while start runs its script at once. Besides the main body track 0, two step timers
 * schedule extra animations on mixer tracks 1 and 2. updateSteps runs the timers in three phases:
 * 0 arms them, 1 stops them and 2 fires them when they are due. onAnimationEvent picks phase 0 or
 * 1 from the animation on track 0, and the step activities in CowBehavior call phase 2 each frame.
 * The overrides also set movement speed for the step animations and for "walk/end".
 */
package app.pasture

import actor.command.EmptyCommand
import actor.command.ScriptCommand
import animal.Animal
import animal.CatPose
import geom.EaseUtil
import geom.Vec2
import landscape.spine.AnimationParams
import nav.Diagnostics
import rs.lib.mp.spine.SpineTrackEntry
import app.gesture.scroll.ActorView
import village.ActivityResult
import village.ScriptSpineActor
import kotlin.math.pow
import kotlin.random.Random

class Cow(view: ActorView) : Animal(view) {
    companion object {
        /**
         * Only index 2, the grass-pinching animation, is read; updateSteps plays it on track 2.
         */
        private val animationNames2 = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "idle/head_moo",
            "idle/head_up",
            "idle/tail_1",
            "idle/tail_2",
            "idle/tail_3",
            "idle/tail_4",
        )
    }

    private val cowView = view
    /**
     * Written by the finish methods of CowBehavior's step activities.
     */
    var state = StepState.STAND
    /**
     * Element i drives mixer track i + 1, and a startTime of 0 means the timer is not running.
     * speed holds how many seconds to wait after that track's current entry has played before the
     * next animation fires.
     */
    private var stepTimers = arrayOf(
        StepTimer(0f, 0L),
        StepTimer(0f, 0L),
    )

    init {
        name = "cow"
        assetName = "cow"
        assetFolder = "cow"
        assetNames = arrayOf("cow.skel")
        animationOverride = "walk/default"
        directionIndex = 2
        scale = 0.124999985f
        walkSpeed = 65f
        rotateSpeed = 1.333f
    }

    private val cowScript: ScriptSpineActor?
        get() = script as? ScriptSpineActor

    /**
     * Created on first use and seeded with the current time.
     */
    private val lazyRandom = lazy { Random(Diagnostics.currentTimeMs()) }

    private val stepRandom get() = lazyRandom.value

    /**
     * index is the 1-based track number. Moving startTime a second into the past with speed 0
     * makes the timer due on the next phase-2 tick if the entry is shorter than a second. With no
     * entry, trackTime is about 1 - 0 = 1 > 0, so it fires at once.
     */
    fun resetTimer(index: Int) {
        stepTimers[index - 1].startTime = Diagnostics.currentTimeMs() - 1000L
        stepTimers[index - 1].speed = 0f
    }

    private fun runMooScript() {
        runScript(GrandmaCowActor { completeScript(it) })
    }

    /**
     * The finished GrandmaCowActor is spawned.
     */
    private fun completeScript(c: GrandmaCowActor) {
        c.spawn()
    }

    fun runMoo() {
        loadAsync { runMooScript() }
    }

    fun runWalk() {
        loadAsync { runWalkScript() }
    }

    private fun runWalkScript() {
        runScript(WalkingCow())
    }

    /**
     * Only a ScriptSpineActor script can accept a request; with any other script, or none, the
     * answer is false.
     */
    override fun canHandleRequest(request: String): Boolean {
        val script = script as? ScriptSpineActor ?: return false
        return script.checkActivity(request) == ActivityResult.ACCEPT
    }

    override fun onActorLoaded() {
        spine.setAttachmentColor("shadow", villageLandscape.shadowColor)
        val data = spine.stateData

        // These "snd" events are what the listener in CowBehavior.MooActivity turns into moo
        // sounds.
        data.addEvent("idle/moo_1", 25, "snd")
        data.addEvent("idle/moo_2_big", 60, "snd")
    }

    /**
     * Does nothing unless the current script is a ScriptSpineActor, because the tracks are played
     * through its activityMixer.
     */
    fun updateSteps(phase: Int) {
        val script = cowScript ?: return
        when (phase) {
            0 -> {
                // Timers that are already running are left alone, so repeated phase-0 calls do not
                // push back their next firing.
                if (stepTimers[0].startTime == 0L) {
                    stepTimers[0].startTime = Diagnostics.currentTimeMs()
                    val range = GrandmaCowActor.size
                    val e = stepRandom.nextFloat()
                    stepTimers[0].speed = range.start + ((range.endInclusive - range.start) * e).toInt()
                }
                if (stepTimers[1].startTime == 0L) {
                    stepTimers[1].startTime = Diagnostics.currentTimeMs()
                    // Track 2 first waits a random 1 to 3 seconds.
                    stepTimers[1].speed = Random.nextFloat() * 2f + 1f
                }
            }
            1 -> {
                stepTimers.forEachIndexed { i, _ ->
                    script.activityMixer.stop(i + 1, 0.2f)
                    stepTimers[i].startTime = 0L
                }
            }

            2 -> {
                val t = Diagnostics.currentTimeMs()
                stepTimers.forEachIndexed { i, timer ->
                    val index = i + 1
                    if (timer.startTime != 0L) {
                        val stepEntry = trackEntries[index]
                        val stepDuration = (stepEntry?.animationEnd ?: 0f) - (stepEntry?.animationStart ?: 0f)
                        // This is the time past the end of the track's current entry. Example: if
                        // the timer started 5000 ms ago and the entry lasts 1.5 s, trackTime is
                        // 3.5, so it fires if speed is below 3.5.
                        val trackTime = (t - timer.startTime) * 0.001f - stepDuration
                        if (trackTime > timer.speed) {
                            when (index) {
                                1 -> {
                                    // Track 1 gets a random tail flick or "walk/stay", played
                                    // once.
                                    val name = listOf("idle/tail_1", "idle/tail_2", "idle/tail_3", "idle/tail_4", "walk/stay").random()
                                    script.activityMixer.playAnimation(index, AnimationParams(name, false, false))
                                    val range = GrandmaCowActor.size
                                    val e = stepRandom.nextFloat()
                                    timer.speed = range.start + ((range.endInclusive - range.start) * e).toInt()
                                }

                                2 -> {
                                    // Grass pinching starts only while track 0 shows a step or
                                    // stay animation, but the timer is rescheduled in any case.
                                    when (this.animationNames[0]) {
                                        "pasture/default_1_step", "pasture/default_2_step", "walk/stay" -> {
                                            script.activityMixer.playAnimation(index, AnimationParams(animationNames2[2], true, false))
                                        }
                                    }
                                    // The next check on track 2 comes 2 to 4 seconds after its
                                    // entry ends.
                                    timer.speed = Random.nextFloat() * 2f + 2f
                                }
                            }
                            // Restarting from now makes the wait count from this firing.
                            timer.startTime = Diagnostics.currentTimeMs()
                        }
                    }
                }
            }
        }
    }

    override fun getAnimationBias(animName: String): Float {
        return when (animName) {
            "walk/end" -> {
                var n = animName
                val directionPoint = EaseUtil.distance(Vec2(0f, walkSpeed), Vec2(1f, 0f))
                // Falls back to "walk/end_left" if the skeleton lacks "walk/end", then to
                // "walk/end_right" if it also lacks "walk/end_left".
                if (!spine.state.hasAnimation(n)) n = "walk/end_left"
                if (!spine.state.hasAnimation(n)) n = "walk/end_right"
                val speed = animationStep(n, walkSpeed * effectiveScale, directionPoint / walkSpeed)
                speed / 1.4f
            }

            else -> super.getAnimationBias(animName)
        }
    }

    override fun computeTrackSpeed(name: String, phase: Float): Float {
        // Head animations keep the cow in place.
        if (name.startsWith("walk/default_head")) return 0f
        val t2 = phase.coerceIn(0f, 1f)
        when (name) {
            in arrayOf("pasture/default_1_step", "pasture/default_2_step") -> {
                // Steps move at half walk speed for the first 80% of the phase, then stop. With
                // walkSpeed 65, that is 32.5 until phase 0.8, then 0.
                if (t2 < 0.8f) return walkSpeed * 0.5f
                return 0f
            }

            "walk/end" -> {
                val speed = walkSpeed
                // Slows down as walkSpeed·(1 − t²). At phase 0.5 with walkSpeed 65, this gives
                // 65·0.75 = 48.75, reaching 0 at phase 1.
                return speed + (0f - speed) * t2.pow(2f)
            }

            else -> return super.computeTrackSpeed(name, phase)
        }
    }

    /**
     * Poses give the cow no command.
     */
    override fun createPose(pose: CatPose): ScriptCommand = EmptyCommand()

    override fun onAnimationEvent(trackIndex: Int, data: AnimationParams, entry: SpineTrackEntry?) {
        val entry0 = this.trackEntries[0]
        // Only track-0 events from an entry other than the current track-0 entry count. A walking,
        // standing or step animation on track 0 arms the timers, and anything else stops them.
        if (trackIndex == 0 && entry != entry0) {
            if (setOf("walk/default", "walk/stay", "pasture/default_1_step", "pasture/default_2_step").contains(animationNames[0])) {
                updateSteps(0)
            } else {
                updateSteps(1)
            }
        }
    }

    fun start() {
        runScriptLoaded(GrandmaCowActor { completeScript(it) })
    }

    enum class StepState {
        STAND,
        LEFT_STEP,
        RIGHT_STEP
    }

    /**
     * Mutable, so updateSteps and resetTimer rewrite the two timers in place.
     */
    class StepTimer(var speed: Float, var startTime: Long)

}
