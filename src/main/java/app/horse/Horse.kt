/*
 * A Spine-animated horse built on Animal. The init block sets its assets, scale, walk and run
 * speeds and idle window. Idle and season scenes are numbered SleighScene states built by toState,
 * which folds states 2 to 5 onto 0 or 1 while the cart is visible. Two cooldown timers drive the
 * tail (track 1) and head (track 2) animations. playTrackAnimation(0) arms them, 1 stops them, and
 * 2 fires any that are due; onAnimationEvent chooses between arming and stopping, and the
 * HorseScript step commands call 2 on every update. computeTrackSpeed and getAnimationBias give
 * the speed curves for start and end animations, and a tap handler attached while on stage cycles
 * skins.
 */
package app.horse

import animal.Animal
import app.gesture.scroll.ActorView
import collection.Playlist
import geom.EaseUtil
import geom.Vec2
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import nav.DebugFlags
import nav.Diagnostics
import rs.core.printLog
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.ScriptSpineActor
import kotlin.math.pow
import kotlin.random.Random

class Horse(
    view: ActorView,
) : Animal(view) {
    /**
     * Kept so selectSeasonState can read the season from the landscape context.
     */
    private val actorView = view
    /**
     * Only cycleSkin changes it: it is incremented on every tap, and its value modulo 4 picks the
     * skin.
     */
    private var skinIndex = 0
    /**
     * Built on first use, with the current time plus this horse's hashCode as the seed.
     */
    private val randomSource = lazy { Companion.createRandom(this@Horse) }
    /**
     * Returned by frameRanges; only walk/default has a frame range.
     */
    private val animationRanges: Map<String, Pair<Int, Int>> = mapOf(
        "walk/default" to Pair(19, 36)
    )
    private val trackCount = 9
    /**
     * Slot 0 times Spine track 1 (tail) and slot 1 times track 2 (head). A startTime of 0 means
     * the slot is not armed.
     */
    private var cooldowns = arrayOf(TrackCooldown(0f, 0L), TrackCooldown(0f, 0L))

    init {
        setName("horse")
        assetName = "horse"
        assetFolder = "horse"
        assetNames = arrayOf("horse.skel")
        animationOverride = "walk/default"
        directionIndex = 2
        setScale(0.124999985f)
        walkSpeed = 170f
        runSpeed = 340f
        setIdleTimeRange(LongRange(60000L, 240000L))
    }

    /**
     * duration is in seconds; startTime is in milliseconds from Diagnostics.currentTimeMillis.
     */
    class TrackCooldown(
        var duration: Float,
        var startTime: Long
    )

    override val repeatCount: Int get() {
        return trackCount
    }

    override val frameRanges: Map<String, Pair<Int, Int>> get() {
        return animationRanges
    }

    override val endAnimationName: String get() {
        // For the walk base key, trackPhase 2 gives "walk/end" and any other phase gives
        // "walk/end_left"; every other base key uses Animal's choice.
        return if (baseAnimationKey == "walk") if (trackPhase == 2) baseAnimationKey + "/end" else baseAnimationKey + "/end_left" else super.endAnimationName
    }

    /**
     * Winter draws state 4 or 5 and other seasons draw 2 or 3; toState may then fold the value.
     */
    fun selectSeasonState(): SleighScene {
        val season = actorView.getLandscapeContext().seasonModel.seasonId
        val range = if (season == "winter") listOf(4, 5) else listOf(2, 3)
        val v = range.random(Random.Default)
        return toState(v)
    }

    fun toState(i: Int): SleighScene {
        var i = i
        // While the cart is visible, states 2 to 5 keep only their parity. For example 5 becomes
        // 1, 4 becomes 0 and 3 becomes 1; states 0, 1, 6 and 7 pass through unchanged.
        if (i >= 2 && i < 6 && this.villageLandscape.getCart().isVisible) {
            i = i % 2
        }
        return SleighScene(i)
    }

    /** Whether the horse is free to run its idle script: it runs no script and has no activity. */
    fun canRunIdleScript(): Boolean = script?.isRunning != true && activity == null

    val isScriptActive: Boolean
        get() {
            val script = script as? HorseScript ?: return false
            return script.isRunning
        }

    /**
     * True only while a running HorseScript's nav waypoint for the pasture target is within 50
     * units of the horse's XZ position.
     */
    val isNearTarget: Boolean
        get() {
            val script = script as? HorseScript ?: return false
            if (!script.isRunning) {
                return false
            }
            val target = this.villageLandscape.getPastureTarget()
            val waypoint = script.nav.pointFor(target)
            return waypoint.distanceTo(worldPositionXZ) < 50
        }

    /**
     * i is a track number (1 or 2), so slot i-1 is used. Backdating the start by one second with
     * zero duration makes the next playTrackAnimation(2) fire that track once a second has passed
     * beyond the current entry's length. With no entry on the track, it fires at once.
     */
    fun resetCooldown(i: Int) {
        cooldowns[i - 1].startTime = Diagnostics.currentTimeMillis() - 1000
        cooldowns[i - 1].duration = 0f
    }

    fun playRandomIdle(z: Boolean = false) {
        // Chooses state 0, 1 or 6 with equal odds.
        val v = mutableListOf(0, 1, 6).random(Random.Default)
        val state = toState(v)
        runSpineScript(state)
    }

    fun startScript() {
        // Runs the state-6 script only after the actor has loaded asynchronously.
        loadAsync { actor: SpineActor -> Companion.runIdleScript(this, actor) }
    }

    private fun getRandom(): Random {
        return randomSource.value
    }

    override fun onActorLoaded() {
        // Every load starts on the grey skin, and the shadow attachment takes the landscape's
        // shadow color.
        spine.getSkeleton().setSkin("grey")
        updateBounds()
        spine.setAttachmentColor("shadow_horse", villageLandscape.shadowColor)
    }

    fun playTrackAnimation(i: Int) {
        // Does nothing unless the current script is a ScriptSpineActor, because every case needs
        // its activityMixer.
        val actor = script as? ScriptSpineActor ?: return

        when (i) {
            0 -> {
                // Case 0 arms only the slots that are not already armed, so a repeated call keeps
                // the running timers. The tail wait is 8 + (4 * r).toInt() with r in [0,1), which
                // gives 8 to 11 seconds.
                if (cooldowns[0].startTime == 0L) {
                    cooldowns[0].startTime = Diagnostics.currentTimeMillis()
                    cooldowns[0].duration = cooldownRange.start +
                        ((cooldownRange.endInclusive - cooldownRange.start) * getRandom().nextFloat()).toInt()
                }
                if (cooldowns[1].startTime == 0L) {
                    cooldowns[1].startTime = Diagnostics.currentTimeMillis()
                    // The first head wait is 1 to 3 seconds.
                    cooldowns[1].duration = Random.nextFloat() * 2f + 1f
                }
                return
            }

            1 -> {
                // Case 1 fades tracks 1 and 2 out over 0.2 s and disarms both slots, so case 2
                // skips them until case 0 arms them again.
                var i = 0
                val count: Int = cooldowns.size
                while (i < count) {
                    val mixer = actor.activityMixer
                    mixer.stop(i + 1, 0.2f)
                    cooldowns[i].startTime = 0
                    i += 1
                }
                return
            }

            2 -> {
                val time = Diagnostics.currentTimeMillis()
                for (index in cooldowns.indices) {
                    val track = index + 1
                    val t = cooldowns[index]
                    if (t.startTime == 0L) {
                        continue
                    }
                    val e = trackEntries[track]
                    // The time of the entry now on the track is subtracted from the elapsed time.
                    // For example, a slot started 5000 ms ago with a 1.5 s entry gives passedT =
                    // 3.5, so it fires only if its duration is below 3.5.
                    val d = if (e == null) 0f else e.getAnimationEnd() - e.getAnimationStart()
                    val passedT = ((time - t.startTime) * 0.001f) - d
                    if (passedT <= t.duration) {
                        continue
                    }

                    when (track) {
                        1 -> {
                            // Chooses one of five tail animations through a Playlist built from
                            // these pairs.
                            val tail = Playlist(
                                arrayOf(
                                    3f to "tracks/tail",
                                    1f to "tracks/tail_1",
                                    1f to "tracks/tail_2",
                                    1f to "tracks/tail_3",
                                    3f to "tracks/tail_4"
                                )
                            )
                            val tt = tail.pick() as String
                            actor.activityMixer.play(track, tt, false, false)
                            // The next tail wait is 8 to 11 seconds, drawn the same way as in case
                            // 0.
                            t.duration = cooldownRange.start +
                                ((cooldownRange.endInclusive - cooldownRange.start) * getRandom().nextFloat()).toInt()
                        }

                        2 -> {
                            // Head animations are skipped in sleigh or cart scenes, but the timer
                            // is still reset below.
                            if (actor !is SleighScene || !actor.isCartOrSleigh()) {
                                // While the base track runs, the head always waves the mane.
                                if (animationNames[0] == "run/default") {
                                    val tail = listOf(trackNames[4])
                                    val tt = tail.random(Random.Default)
                                    actor.activityMixer.play(track, tt, false, false)
                                } else {
                                    val tail = when (animationNames[0]) {
                                        // During either pasture step, the grass-pinching animation
                                        // plays with the third argument true and nothing else is
                                        // picked. Any other base animation picks the mane or the
                                        // neigh at random.
                                        trackNames[0], trackNames[1] -> {
                                            actor.activityMixer.play(track, trackNames[2], true, false)
                                            null
                                        }

                                        else -> {
                                            listOf(
                                                trackNames[4],
                                                "tracks/head_neighs"
                                            )
                                        }
                                    }
                                    if (tail != null) {
                                        val tt = tail.random(Random.Default)
                                        actor.activityMixer.play(track, tt, false, false)
                                    }
                                }
                            }
                            // The next head check comes 2 to 4 seconds later, whether or not an
                            // animation played.
                            t.duration = Random.nextFloat() * 2f + 2f
                        }

                        else -> continue
                    }
                    // The timer restarts only after a track fires; the else branch above skips
                    // this.
                    t.startTime = Diagnostics.currentTimeMillis()
                }
                return
            }

            else -> {}
        }
    }

    override fun onTimeUpdate(dt: Float) {
        updateIdle()
    }

    private fun updateIdle() {
        // Nothing runs while the horse is disposed or the global pause flag is set.
        if (isDisposed() || DebugFlags.paused) {
            return
        }
        // Test mode picks a random idle on each update; otherwise state 6 is requested every time.
        if (DebugFlags.testMode) {
            playRandomIdle()
        } else {
            val s = toState(6)
            runSpineScript(s)
        }
    }

    override fun getAnimationBias(animName: String): Float {
        val speed = walkSpeed * effectiveScale

        return when (animName) {
            "walk/end" -> {
                // The distance is the integral of an ease falling from walkSpeed at phase 0.40 to
                // zero at 0.825. Dividing by walkSpeed gives the phase passed to animationStep.
                val path = EaseUtil.integrate(Vec2(0.40f, walkSpeed), Vec2(0.825f, 0f))
                var anim = "walk/end"
                val phase = path / walkSpeed
                // If "walk/end" is missing, "walk/end_left" is used, then "walk/end_right".
                if (!spine.getState().hasAnimation(anim)) anim = "walk/end_left"
                if (!spine.getState().hasAnimation(anim)) anim = "walk/end_right"
                val speed = animationStep(anim, speed, phase)
                speed * 3
            }

            "run/end" -> {
                // Same scheme as walk/end, with the run speed, the 0.30 to 0.82 window and a
                // factor of 1.6.
                val path = EaseUtil.integrate(Vec2(0.30f, runSpeed), Vec2(0.82f, 0f))
                var anim = "run/end"
                val phase = path / runSpeed
                if (!spine.getState().hasAnimation(anim)) anim = "run/end_left"
                if (!spine.getState().hasAnimation(anim)) anim = "run/end_right"
                val speed = animationStep(anim, runSpeed, phase)
                speed * 1.6f
            }

            else -> super.getAnimationBias(animName)
        }
    }

    override fun doScriptFinish(script: ActivityEvent) {
        // A cancelled script does not restart the idle timer.
        if (script.isCancelled) {
            return
        }
        refreshIdleTimer()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The same bound reference is removed in doStageRemoved, so taps cycle skins only while
        // the horse is on stage.
        onTap.add(::cycleSkin)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::cycleSkin)
    }

    override fun onAnimationEvent(i: Int, data: AnimationParams, entry: SpineTrackEntry?) {
        // Only events from track 0 count, and only when the event's entry is not the current
        // track-0 entry.
        if (i != 0 || entry == trackEntries[0]) {
            return
        }
        // Walking, running, standing or a pasture step arms the tail and head timers; any other
        // base animation stops them.
        if (animationNames[0] in arrayOf(
                "walk/default",
                "run/default",
                "walk/stay",
                trackNames[0],
                trackNames[1]
            )
        ) {
            playTrackAnimation(0)
        } else {
            playTrackAnimation(1)
        }
    }

    fun start() {
        if (DebugFlags.paused) {
            return
        }
        // Gives a 30% chance of running state 7; otherwise the horse keeps idling on a fresh
        // timer.
        if (getRandom().nextFloat() <= 0.3f) {
            val s = toState(7)
            runSpineScript(s)
        } else {
            // Otherwise, refresh the idle timer.
            refreshIdleTimer()
        }
    }

    override fun computeTrackSpeed(name: String, phase: Float): Float {
        // The phase is clamped so the curves below never see a progress outside 0 to 1.
        val progress = phase.coerceIn(0f, 1f)
        val speed = walkSpeed * effectiveScale

        when (name) {
            "run/end" -> {
                // End of running: speed decreases more quickly
                val path = EaseUtil.inverseLerp(progress, 0.30f, 0.82f)
                val power = 0.25f
                // For example, progress 0.56 maps to 0.5 in the 0.30 to 0.82 window. 0.5^0.25 is
                // about 0.84, so the speed is about 340 * 0.16 ≈ 54.
                return runSpeed - runSpeed * path.pow(power)
            }

            "walk/start" -> {
                val path = EaseUtil.inverseLerp(progress, 0.125f, 0.6875f)
                val power = 0.25f
                // Here speed is walkSpeed scaled by effectiveScale. The fourth root makes the
                // speed rise steeply early in the 0.125 to 0.6875 window.
                return speed * path.pow(power)
            }

            "walk/end" -> {
                val path = EaseUtil.inverseLerp(progress, 0.40f, 0.825f)
                // The speed falls linearly to zero between phases 0.40 and 0.825.
                return speed - speed * path
            }

            in setOf(trackNames[0], trackNames[1]) -> {
                // Both pasture steps move at a quarter of walkSpeed: 42.5 with the default of 170.
                return walkSpeed * 0.25f
            }

            "run/walk_run" -> {
                // Accelerates from walk to run speed.
                val path = progress * progress
                // The speed grows quadratically from the scaled walk speed to runSpeed, so at
                // progress 0.5 a quarter of the gap has been covered.
                return speed + (runSpeed - speed) * path
            }

            else -> {
                return super.computeTrackSpeed(name, phase)
            }
        }
    }

    private fun cycleSkin(j: RsMotionEvent) {
        if (!this.villageLandscape.skinCycling) {
            return
        }
        val skeleton = spine.getSkeleton()
        // Skins go white, grey, brown, black in turn, so the first tap gives white even though
        // loading set grey.
        val skinName = when (skinIndex++ % 4) {
            0 -> "white"
            1 -> "grey"
            2 -> "brown"
            3 -> "black"
            else -> throw IllegalStateException("Unexpected")
        }
        printLog("skinName=$skinName")
        skeleton.setSkin(skinName)
        // Resets the pose so attachments from the new skin show at once.
        skeleton.setToSetupPose()
    }

    companion object {
        /**
         * The bounds, in seconds, for the tail timer.
         */
        private val cooldownRange = 8.0f..12.0f
        /**
         * Indices 0 and 1 are pasture steps, 2 is grass pinching, 3 is kicks and 4 is the mane
         * wave; these indices are used here and in HorseScript.
         */
        val trackNames: Array<String> = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "tracks/kicks",
            "tracks/waving_mane"
        )

        private fun runIdleScript(horse: Horse, unusedActor: SpineActor) {
            horse.runScript(horse.toState(6))
        }

        private fun createRandom(horse: Horse): Random {
            return Random(Diagnostics.currentTimeMillis() + horse.hashCode())
        }
    }

    /** Runs the season's scene [state] once the horse is loaded; [onFinish] is told when it ends. */
    fun startSeasonScript(state: SleighScene, onFinish: (ActivityEvent) -> Unit) = runScriptLoaded(state, onFinish)
}
