/*
 * Drives a Spine-animated dog actor on top of Animal: it sets assets and movement speeds, starts
 * scripted scenes, and layers head and tail animations over the body animation. Body motion plays
 * on mixer track 0, and onAnimationEvent reacts to track-0 events by choosing what track 1 (tail)
 * and track 2 (head) play, based on animationNames[0]; it hands part of that work to
 * updateIdleHead and updateWalkHead. Head, tail and request handling only work while the running
 * script is a ScriptSpineActor; otherwise they return early. The bone placement is stored in the
 * landscape info "bone" attribute, written by setBone and read back in onLandscapeInfoReady.
 * computeTrackSpeed and getAnimationBias use the same phase breakpoints for walk/end and run/end.
 */
package app.dog

import names.NameHashes
import animal.Animal
import animal.CatPose
import actor.command.ScriptCommand
import app.gesture.scroll.ActorView
import app.level.Level.LevelId
import village.ActivityResult
import village.ScriptSpineActor
import geom.EaseUtil
import geom.Vec2
import landscape.spine.AnimationParams
import nav.DebugFlags
import json.JsonUtils
import util.randomItem
import color.ColorTransformUtils
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.model.landscape.LandscapeInfo

class Dog(private val view: ActorView, obj: SpineObject) : Animal(view, obj) {
    /**
     * Track lists.
     */
    companion object TrackLists {
        val sitIdleTracks = NameHashes.numbered("sit/idle_", 5, 1)
        val liePawsIdleTracks = NameHashes.numbered("lie/on_paws/idle_", 4, 1)
        /**
         * Fallback head tracks for updateIdleHead, used when the head is neither holding a stick
         * nor idling.
         */
        private val walkTracks = arrayOf(
            "walk/tracks/11_track", "walk/tracks/12_track", "walk/tracks/21_track", "walk/tracks/22_track",
            "walk/tracks/31_track", "walk/tracks/32_track", "walk/tracks/41_track", "walk/tracks/42_track",
            "walk/tracks/51_track", "walk/tracks/61_track", "walk/tracks/62_track", "walk/tracks/71_track",
            "walk/tracks/72_track", "walk/tracks/81_track", "walk/tracks/82_track", "walk/tracks/83_track",
            "walk/tracks/91_track", "walk/tracks/92_track", "walk/tracks/93_track"
        )
        /**
         * Head tracks picked at random while headIdle is set.
         */
        private val headIdleTracks = arrayOf("idle/tracks/head_2", "idle/tracks/head_barks", "idle/tracks/head_breath")
    }

    private var startTime = 0L

    private var headIdle = false

    private var headStick = 0f
    private var bone: BoneData? = null
    private var skin = "dirt/summer"
    private var headEnabled = true

    private var mouth = MouthType.NONE
    private var active = true
    private var mouthVisible = true

    /**
     * Defaults applied before any asset loads; directionIndex, scale and the two speeds feed the
     * Animal movement code and the speed curves in computeTrackSpeed.
     */
    init {
        this.animationOverride = "walk/default"
        this.name = "dog"
        this.assetName = "dog"
        this.assetFolder = "dog"
        assetNames = arrayOf("dog.skel")
        directionIndex = 2
        scale = 0.09374999f
        walkSpeed = 130f
        runSpeed = 600f
        fixed = true
    }

    constructor(view: ActorView) : this(view, SpineObject(view.stageRenderer, view.rootLandscape.spineAssets))

    private fun getScriptActor(): ScriptSpineActor? {
        return script as? ScriptSpineActor
    }

    /**
     * Any running script is cancelled first, so the new GrandpaDogScript starts with no earlier
     * scene still acting on the dog.
     */
    private fun runScriptWithLabel(label: String) {
        cancelScript()
        runScript(GrandpaDogScript { script: GrandpaDogScript ->
            script.playDemoBone(label)
        })
    }

    private fun runDefaultScript() {
        runScript(DefaultDogScript())
    }

    /**
     * Picks a head track for walking or running, in priority order: stick when headStick exceeds
     * 0.5, then a random idle head, then a 50/50 choice between the base animation's default_head
     * and head_barks.
     */
    private fun updateWalkHead(loopDuration: Float) {
        val script = getScriptActor() ?: return
        val track: Pair<String, Any> = when {
            headStick > 0.5f -> Pair("idle/tracks/head_stick", true)
            headIdle -> Pair(headIdleTracks.random(), false)
            else -> {
                val t1 = script.spine.baseAnimationKey + "/tracks/default_head"
                val t2 = "idle/tracks/head_barks"
                listOf(Pair(t1, false), Pair(t2, false)).random()
            }
        }

        val headDuration = script.approachTime
        val trackSpeed = script.timeScale * script.getAnimationSpeedFor(2, track.first)
        // The head track is set only if the approach time lasts longer than one full play of it at
        // the effective speed; for example, a 2 s animation at trackSpeed 2 needs more than 1 s.
        // Both sides of `and` are always evaluated.
        if ((headDuration > this.spine.state.getAnimationDuration(track.first) / trackSpeed) and headEnabled) {
            script.activityMixer.setAnimation(
                2, AnimationParams(
                    track.first, track.second as Boolean, false, false,
                    0.0f, loopDuration
                )
            )
        } else {
            // The finite check (false for NaN or infinity) falls back to a 0.1 s fade, so a NaN
            // loopDuration never reaches clearTrack.
            script.activityMixer.clearTrack(2, if (abs(loopDuration) <= Float.MAX_VALUE) loopDuration else 0.1f)
        }
        // The tail track is faded out on every call, whichever branch ran.
        script.activityMixer.clearTrack(1, 0.1f)
    }

    /**
     * Same head choice as updateWalkHead, but it falls back to a random walkTracks entry. It also
     * uses >= instead of >, and when the head cannot be set it leaves track 2 untouched rather
     * than clearing it.
     */
    private fun updateIdleHead(loopDuration: Float = Float.NaN) {
        val script = getScriptActor() ?: return
        val track: Pair<String, Any> = when {
            headStick > 0.5f -> Pair("idle/tracks/head_stick", true)
            headIdle -> Pair(headIdleTracks.random(), false)
            else -> Pair(walkTracks.random(), false)
        }

        val headDuration = script.approachTime
        val trackSpeed = script.timeScale * script.getAnimationSpeedFor(2, track.first)
        if ((headDuration >= this.spine.state.getAnimationDuration(track.first) / trackSpeed) and headEnabled) {
            val trackEntry = script.activityMixer.setAnimation(
                2, AnimationParams(
                    track.first, track.second as Boolean, false, false,
                    0.0f, loopDuration
                )
            )

            // The listener chains another updateIdleHead call through onHeadTrackEnd.
            // onAnimationEvent removes these listeners before choosing new tracks, so stale chains
            // stop.
            trackEntry?.setListener { state, i, e, s -> onHeadTrackEnd(state, i, e, s) }
        }
        script.activityMixer.clearTrack(1, 0.1f)
    }

    private fun onHeadTrackEnd(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
        // Only index 3 restarts the head cycle; any other index is ignored.
        if (i == 3) {
            updateIdleHead()
        }
    }

    override fun onActorLoaded() {
        // Registers an "snd" event at 790 on the dino skull dig animation, and tints the Shadow
        // slot with the village shadow colour.
        spine.stateData.addEvent("scene/digs/dino_scull", 790, "snd")
        this.spine.setSlotColorTransform("Shadow", ColorTransformUtils.fromColor(this.villageLandscape.shadowColor))
    }

    override fun onLandscapeInfoReady(landscapeInfo: LandscapeInfo) {
        // The bone placement is restored only when the attribute exists; a missing attribute
        // leaves the current bone unchanged.
        val attData = landscapeInfo.getJson("bone") as JsonObject?
        if (attData != null) {
            setBone(BoneData(attData))
        }
    }

    fun start() {
        // Skipped entirely in test mode, so no scene starts during tests.
        if (DebugFlags.isTest) return
        runScriptLoaded(GrandpaDogScript { script: GrandpaDogScript ->
            prepareScene(
                script
            )
        })
    }

    /**
     * The position reset must happen before onActionDone, so the script's next action starts from
     * the reset position.
     */
    private fun prepareScene(script: GrandpaDogScript) {
        script.resetDogPosition()
        script.onActionDone()
    }


    override fun onActivated() {
        val spine = spine
        // mouthVisible starts true, so this call changes nothing unless the mouth was hidden
        // earlier.
        setMouthVisible(true)
        // Maps the held item to a mouth attachment: BONE gives bone_1, SAUSAGE gives sosiska, and
        // any other value gives an empty name.
        if (mouth == MouthType.BONE) {
            spine.setAttachment("mouth", "bone_1")
        } else if (mouth == MouthType.SAUSAGE) {
            spine.setAttachment("mouth", "sosiska")
        } else {
            spine.setAttachment("mouth", "")
        }
        updateSkin()
    }

    override fun resetState() {
        super.resetState()
        // Only the mouth item is reset here; bone placement and start time survive resetState.
        mouth = MouthType.NONE
    }

    fun setHeadEnabled(headEnabled: Boolean) {
        this.headEnabled = headEnabled
    }

    /**
     * Returns the step bias for the end-of-motion animations. For walk/end, biasSpeed is
     * walkSpeed×0.96428573 (about 125.36 at speed 130) plus the EaseUtil.segmentArea term for the
     * final stretch down to zero.
     */
    override fun getAnimationBias(name: String): Float {
        if (name == "walk/end") {
            var endAnim = name
            val end = 0.96428573f
            val biasSpeed = walkSpeed * end + EaseUtil.segmentArea(
                Vec2(end, walkSpeed),
                Vec2(1f, 0f)
            )

            // If walk/end is missing the code tries walk/end_left, and if that is also missing it
            // tries walk/end_right, whether or not end_right exists.
            if (!spine.state.hasAnimation(endAnim)) {
                endAnim = "walk/end_left"
            }
            if (!spine.state.hasAnimation(endAnim)) {
                endAnim = "walk/end_right"
            }
            return animationStep(endAnim, walkSpeed * effectiveScale, biasSpeed / walkSpeed) / 1.4f
        } else if (name == "run/end") {
            // Sums three stretches of the run/end speed curve: an eased drop from runSpeed to
            // walkSpeed up to phase 0.30555555, constant walkSpeed over 0.5277778 of the phase,
            // and an eased stop from 0.8333333 to 1.
            val dist =
                EaseUtil.segmentArea(Vec2(0f, runSpeed), Vec2(0.30555555f, walkSpeed)) + walkSpeed * 0.5277778f +
                    EaseUtil.segmentArea(
                        Vec2(0.8333333f, walkSpeed),
                        Vec2(1f, 0f)
                    )
            return animationStep(name, runSpeed, dist / runSpeed)
        }
        return super.getAnimationBias(name)
    }

    fun setBone(bone: BoneData?) {
        // BoneData does not override equals, so this check compares identity. A new instance with
        // the same values is still written.
        if (this.bone == bone) return
        this.bone = bone
        // A null bone writes a null attribute value, which clears the stored placement.
        landscape.info.setAttribute("bone", bone?.toJson())
    }

    fun setMouth(mouth: MouthType) {
        this.mouth = mouth
    }

    fun getBone(): BoneData? {
        return bone
    }

    fun getMouth(): MouthType {
        return mouth
    }

    fun getStartTime(): Long {
        return startTime
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    /**
     * Picks one of four scene labels at random and plays it once the assets have loaded.
     */
    fun chooseRandomItem() {
        val tracks = arrayOf("bone", "dinoSkull", "helmet", "chest")
        val t = randomItem(tracks)
        this.loadAsync { this.runScriptWithLabel(t) }
    }

    override fun canHandleRequest(request: String): Boolean {
        val script = this.script
        // Returns false when no script is running or when the script is not a ScriptSpineActor.
        return script is ScriptSpineActor && script.checkActivity(request) == ActivityResult.ACCEPT
    }

    fun playDefault() {
        this.loadAsync { runDefaultScript() }
    }

    fun setMouthVisible(isVisible: Boolean) {
        // Skipping unchanged values avoids needless slot transforms. Visibility is set by alpha
        // only (1 or 0), and the attachment is kept.
        if (mouthVisible == isVisible) return
        mouthVisible = isVisible
        val trans = ColorTransformUtils.alphaTransform(if (isVisible) 1.0f else 0.0f)
        spine.setSlotColorTransform("mouth", trans)
    }

    override fun onAnimationEvent(i: Int, event: AnimationParams, trackEntry: SpineTrackEntry?) {
        val script = getScriptActor()
        if (script == null) return
        // Reacts only to body-track events that are not overlays and that either come from a track
        // entry other than the current one or arrive while the head track is idle.
        if (i == 0 &&
            (trackEntry != trackEntries[0] || !script.activityMixer.isTrackActive(2)) &&
            !event.isOverlay
        ) {
            // Detaching the head and tail listeners stops earlier onHeadTrackEnd chains from
            // overriding the tracks chosen below.
            val t = trackEntries[2]
            if (t != null) {
                t.removeListener()
            }
            val l1 = trackEntries[1]
            if (l1 != null) {
                l1.removeListener()
            }
            val tail = when {
                headIdle -> Pair("idle/tracks/tail_happy", 1f)
                else -> {
                    val t1 = "idle/tracks/tail_1"
                    val t2 = "idle/tracks/tail_2"
                    val t3 = "idle/tracks/tail_happy"
                    // tail_happy in this list plays at a random speed of 0.4 to 0.6; the other
                    // tails play at 1.
                    listOf(Pair(t1, 1f), Pair(t2, 1f), Pair(t3, Random.nextFloat() * 0.2f + 0.4f)).random()
                }
            }

            val head = when {
                headStick > 0.5f -> Pair("idle/tracks/head_stick", true)
                headIdle -> {
                    val t1 = "idle/tracks/head_2"
                    val t2 = "idle/tracks/head_barks"
                    val t3 = "idle/tracks/head_breath"
                    listOf(Pair(t1, false), Pair(t2, false), Pair(t3, false)).random()
                }
                else -> {
                    val t1 = script.spine.baseAnimationKey + "/tracks/default_head"
                    val t2 = "idle/tracks/head_barks"
                    listOf(Pair(t1, false), Pair(t2, false)).random()
                }
            }
            // Checks run in order and the first match wins, so run/run_walk goes to updateIdleHead
            // and run/walk_run to updateWalkHead, even though both names also appear in the next
            // set.
            if (setOf("run/run_walk", "walk/default", "walk/stay").contains(this.animationNames[0])) {
                updateIdleHead(event.mixDuration)
                return
            }
            if (setOf("run/walk_run", "run/default").contains(this.animationNames[0])) {
                updateWalkHead(event.mixDuration)
                return
            }
            if (setOf("walk/start", "walk/end", "run/start", "run/end", "run/walk_run", "run/run_walk")
                    .contains(this.animationNames[0])
            ) {
                // During start and end transitions the head is set only when holding a stick;
                // otherwise track 2 keeps whatever it already plays.
                if (headStick > 0.5f) {
                    script.activityMixer.setAnimation(
                        2, AnimationParams(
                            head.first, head.second as Boolean, false,
                            event.holdPrevious, 0f, event.mixDuration
                        )
                    )
                }
                return
            }
            // Plain idle animations (those not under idle/new) loop the chosen tail on track 1,
            // fade out the head, and apply the tail's speed to the new tail entry.
            if (animationNames[0].startsWith("idle/") && !animationNames[0].startsWith("idle/new")) {
                script.activityMixer.setAnimation(
                    1, AnimationParams(
                        tail.first, true, false, event.holdPrevious,
                        0f, event.mixDuration
                    )
                )
                script.activityMixer.clearTrack(
                    2,
                    if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.3f
                )
                val l = trackEntries[1]
                if (l != null) {
                    l.setTimeScale(tail.second as Float)
                }
                return
            }
            // A jump drops the tail and plays the stick-holding jump head once.
            if (this.animationNames[0] == "jump/default") {
                script.activityMixer.clearTrack(
                    1,
                    if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.2f
                )
                val headTrack = "jump/default_head_stick"
                script.activityMixer.setAnimation(
                    2, AnimationParams(
                        headTrack, false, false
                    )
                )
                return
            }
            // walk/turn* and run/turn both fade out the tail and head over the mix duration,
            // falling back to 0.35 s when it is not finite.
            if (this.animationNames[0].startsWith("walk/turn")) {
                script.activityMixer.clearTrack(
                    1,
                    if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.35f
                )
                script.activityMixer.clearTrack(
                    2,
                    if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.35f
                )
                return
            }
            if (this.animationNames[0] == "run/turn") {
                script.activityMixer.clearTrack(
                    1,
                    if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.35f
                )
                script.activityMixer.clearTrack(
                    2,
                    if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.35f
                )
                return
            }
            // Any other body animation fades out only the head; the tail track stays as it is.
            script.activityMixer.clearTrack(2, if (abs(event.mixDuration) <= Float.MAX_VALUE) event.mixDuration else 0.35f)
        }
    }

    override fun createPose(pose: CatPose): ScriptCommand {
        return PoseChangeAction(pose)
    }

    private fun updateSkin() {
        val spine = spine
        var skinName = "dirt/summer"
        // Only the "winter" season switches to the snow skin; every other season uses dirt/summer.
        val seasonId = this.landscape.context.seasonModel.seasonId
        if (seasonId == "winter") {
            skinName = "dirt/snow"
        }
        spine.skeleton.setSkin(skinName)
    }

    /**
     * Returns the ground speed for an animation at a given phase, which is clamped to 0..1 for
     * most branches. For example, walk/start at phase 0.0625 gives 130×0.0625^0.25 = 130×0.5 = 65.
     */
    override fun computeTrackSpeed(name: String, phase: Float): Float {
        val v: Float
        val clampedPhase = phase.coerceIn(0.0f, 1.0f)
        when (name) {
            "walk/start" -> return walkSpeed * clampedPhase.pow(0.25f)
            "walk/stay" -> return 0.0f
            "run/end" -> {
                // Before phase 0.8333333, run/end eases from runSpeed to walkSpeed over phase 0 to
                // 0.30555555. After that it eases from walkSpeed to zero.
                if (clampedPhase < 0.8333333f) {
                    return runSpeed + (walkSpeed - runSpeed) * EaseUtil.frac(
                        clampedPhase,
                        0.0f,
                        0.30555555f
                    )
                }
                v = walkSpeed + (0.0f - walkSpeed) * EaseUtil.frac(
                    clampedPhase,
                    0.8333333f,
                    1.0f
                )
                return v
            }
            "walk/end" -> {
                // walk/end keeps full walking speed until phase 0.96428573, then eases to zero by
                // phase 1.
                if (clampedPhase < 0.96428573f) {
                    return walkSpeed
                }
                v = walkSpeed + (0.0f - walkSpeed) * EaseUtil.frac(
                    clampedPhase,
                    0.96428573f,
                    1.0f
                )
                return v
            }
            "entrance_script/run" -> return 40f
            "entrance_script/walking" -> return 40.0f
            "entrance_script/turn_walking_start" -> return (1 - phase) * 40.0f
            "entrance_script/start_run" -> return 40f
            "entrance_script/end_run" -> return 40f
            "jump/default" -> {
                // Throws IllegalStateException when track 0 has no entry. The speed is runSpeed
                // before phase 0.36363637 and walkSpeed after, scaled by the entry's timeScale; at
                // phase 0.5 with timeScale 1.5 that is 130×1.5 = 195.
                val trackEntry = checkNotNull(trackEntries[0])
                return (if (clampedPhase < 0.36363637f) runSpeed else walkSpeed) * trackEntry.timeScale
            }
            else -> return super.computeTrackSpeed(name, phase)
        }
    }

    /**
     * Inner class, so the JSON constructor resolves the level name through the owning actor's
     * levels. toJson writes the same "x" and "level" keys that this constructor reads.
     */
    inner class BoneData(val offsetX: Float, val levelId: LevelId) {
        constructor(json: JsonObject) : this(
            JsonUtils.getFloat(json, "x"),
            levels.getLevelId(JsonUtils.getString(json, "level") as String)
        )

        fun toJson(): JsonObject {
            val dst = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(dst, "x", offsetX)
            JsonUtils.putString(dst, "level", levelId.getName())
            return JsonObject(dst)
        }
    }

    enum class MouthType {
        NONE, BONE, SAUSAGE
    }

    /** What the dog holds in its mouth ([setMouth]). */
    fun setMode(mouth: MouthType) = setMouth(mouth)
}
