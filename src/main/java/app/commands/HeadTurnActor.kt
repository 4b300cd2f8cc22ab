/*
 * Gives a Spine-driven walking actor the ability to hold items in its hands, turn its head, and
 * ease its speed through walk start and end clips. attachItemToHand resolves a slot and bone from
 * the slot index and the v code and rotates the offset. It then hands the item to
 * attachActorSkeleton or registerAttachment and records slotFilled and attachState, which
 * removeItem clears again. When a clip starts on track 0, onAnimationEvent wires up footstep
 * sounds, starts hand clips on tracks 1 and 2, and may start a looping head clip on track 3
 * according to headMode. updateHeadTracking counts timeLeft down and blends track 4 toward
 * targetActor, and getAngleByAnimation reads the body's facing angle from clip names.
 */
package app.commands

import angles.AngleUtil
import app.gesture.scroll.ActorView
import app.scene2.DualActorScript
import geom.EaseUtil
import geom.Vec2
import head.HeadForwardAnims
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import landscape.spine.SpineActor.DirectionMode
import village.VillageArena
import village.VillageLandscape
import nav.DebugFlags
import nav.DirectionUtil
import app.time.TimeUtil
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Subclasses supply getAnimRange, the three walk-easing limits and animationMode; everything else
 * here works on the inherited spine, script and track arrays.
 */
abstract class HeadTurnActor (landscapeView: ActorView) : SpineActor(landscapeView) {
    /**
     * onAnimationEvent leaves track 3 alone for NONE and TARGET, loops playRandomHead for RANDOM
     * and playRandomHeadForward for RANDOM_FORWARD.
     */
    enum class HeadMode {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }

    /**
     * Holds the v of the last attachItemToHand call, or 2 when v is 0 and both hand slots are
     * filled; removeItem does not reset it.
     */
    private var attachState: Int = 0
    /**
     * Index 0 and 1 are the two hand slots; attachItemToHand sets one entry, removeItem clears
     * both.
     */
    private var slotFilled = arrayOf(false, false)
    private var itemAttached = false
    /**
     * slotName and boneName are used only when attachItemToHand gets v == 3; if setSlotAndBone was
     * never called, that call throws from checkNotNull.
     */
    private var slotName: String? = null
    private var boneName: String? = null
    @JvmField
    protected var skinName: String? = null

    private var skeletonName: String? = null
    /**
     * Maps a skeleton name to the directionIndex applied in setSkeleton; a name missing from the
     * map gives 1.
     */
    protected var skeletonSlotIndex: Map<String, Int> = emptyMap()

    private var headTarget: DualActorScript? = null
    /**
     * Mix time passed to addEmptyAnimation on track 3 before each random head clip.
     */
    private var fadeTime: Float = 0.3f

    /**
     * Countdown in the same units as updateHeadTracking's delta. It starts at 0, so the first
     * update drops below zero and switches to RANDOM, and that switch sets it to Int.MAX_VALUE.
     */
    private var timeLeft: Int = 0
    private var targetActor: Actor? = null

    private var headTurner: HomePair? = null
    private var headMode = HeadMode.RANDOM

    /**
     * Frame range (15, 30) for each of the five steady walk clips, exposed through frameRanges.
     */
    private val animRangeMap = mapOf(
        "walk/0" to Pair(15, 30),
        "walk/45" to Pair(15, 30),
        "walk/from_45" to Pair(15, 30),
        "walk/90" to Pair(15, 30),
        "walk/from_90" to Pair(15, 30)
    )

    override val repeatCount: Int = 8

    override val frameRanges: Map<String, Pair<Int, Int>>
        get() = animRangeMap

    fun setHeadTurner(pair: HomePair?) {
        headTurner = pair
    }

    /**
     * runSpeed is also the peak speed that easeWalkStart rises to and easeWalkEnd falls from.
     */
    init {
        slowSpeed = 50f
        walkSpeed = 2.2f
        runSpeed = 5f
        directionMode = DirectionMode.BY_ANIMATION
        distanceScale = 10f
    }

    /**
     * Starts true and is changed only through setReady.
     */
    private var ready: Boolean = true

    /**
     * Applies the skin to the skeleton and then resets it to the setup pose; a null name is passed
     * on as an empty name, as resetState does.
     */
    fun setSkinName(name: String?) {
        skinName = name
        spine.skeleton.setSkin(name ?: "")
        spine.skeleton.setToSetupPose()
    }

    fun getSkinName(): String? = skinName

    fun setSlotAndBone(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }


    // Delta for world move (game units) for the given angle.
    fun computeMoveDelta(angle: Int, axisDelta: Float): Vec2 {
        // Projects one axisDelta step along world X and one along world Z to get their pixel
        // sizes, scales the view-space direction of angle by those sizes, and unprojects the
        // result back to a world offset from worldPositionXZ. Example: dxView 10, dyView -5 and
        // direction (0.7, 0.7) give the view target (x + 7, y + 3.5).
        val camera = landscape.projector

        val dir = AngleUtil.vectorFor(angle)

        // Convert world offsets to VIEW (pixel) offsets
        var dxView = camera.project(worldPositionXZ.add(Vec2(axisDelta, 0f))).data[0] - x
        // Only the vertical pixel component of the Z step is kept, just as only the horizontal one
        // is kept for the X step.
        val dyView = camera.project(worldPositionXZ.add(Vec2(0f, axisDelta))).data[1] - y

        // For angles where swapsAxis holds, the horizontal scale is taken from the Z step's
        // vertical size.
        if (AngleUtil.swapsAxis(angle)) {
            dxView = dyView
        }

        // Build a screen-space displacement toward that angle.
        val moveView = Vec2(x + Math.abs(dxView) * dir.data[0], y + Math.abs(dyView) * dir.data[1])
        val delta = camera.unproject(moveView).sub(worldPositionXZ)

        p("angle8MoveToDelta(), angle=$angle, axisDelta=$axisDelta, viewDx=$dxView, viewDy=$dyView, delta=$delta, pos=${worldPositionXZ}")

        return delta
    }

    /**
     * v selects the naming scheme: 2 uses center_obj for slot 0 and an empty name for other slots,
     * 3 uses the names from setSlotAndBone, and any other value uses object_l or object_r by slot.
     * The offset is rotated in place, which changes the caller's Vec2. A non-null target is
     * attached as a skeleton; otherwise the item is registered under itemName.
     */
    fun attachItemToHand(slot: Int,
                         v: Int,
                         itemName: String,
                         target: Actor?,
                         spineX: Float,
                         spineY: Float,
                         offset: Vec2 = Vec2(0f),
                         startOffset: Vec2 = Vec2(0f),
                         thresholdX: Float = 0f,
                         angle: Float = 0f) {
        // checkNotNull throws IllegalStateException when v is 3 and slotName is still null.
        val slotName = checkNotNull(when (v) {
            2 -> {
                if (slot == 0) {
                    "center_obj"
                } else {
                    ""
                }
            }
            3 -> this.slotName
            else -> {
                if (slot == 0) {
                    "object_l"
                } else {
                    "object_r"
                }
            }
        })
        // The bone is chosen by the same rules as the slot, so slot and bone names match except
        // for v == 3.
        val boneName = checkNotNull(when (v) {
            2 -> {
                if (slot == 0) {
                    "center_obj"
                } else {
                    ""
                }
            }
            3 -> this.boneName
            else -> {
                if (slot == 0) {
                    "object_l"
                } else {
                    "object_r"
                }
            }
        })

        // Hand slots get an extra quarter turn. Example: angle 30 with v 0 becomes 120, while v 2
        // or 3 keeps 30.
        val angle = angle + if (v != 2 && v != 3) 90f else 0f
        // Multiplying by π/180 converts degrees to radians.
        val radians = 0.017453292f * angle
        val sinAngle = sin(radians)
        val cosAngle = cos(radians)
        // rotate the offset in place by the attachment angle
        val newVx = offset.data[0] * cosAngle - offset.data[1] * sinAngle
        val newVy = offset.data[0] * sinAngle + offset.data[1] * cosAngle
        offset.data[0] = newVx
        offset.data[1] = newVy

        if (DebugFlags.enabled && (verbose || verbose)) p("===" + name + ".attachItemToHand(" + "slot=" + slotName + " bone=" + boneName + " item=" + itemName + " angle=" + angle + ")")

        if (target != null) {
            // A target that is not a SpineActor throws IllegalStateException before anything is
            // attached.
            check(target is SpineActor)
            attachActorSkeleton(
                slotName,
                boneName,
                spineX,
                spineY,
                angle,
                startOffset.data[0],
                startOffset.data[1],
                offset.data[0],
                offset.data[1],
                thresholdX,
                discardSlot = true,
                actor = target
            )
        } else {
            registerAttachment(
                slotName,
                boneName,
                spineX,
                spineY,
                angle,
                startOffset.data[0],
                startOffset.data[1],
                offset.data[0],
                offset.data[1],
                thresholdX,
                discardSlot = true,
                actorName = itemName
            )
        }
        // slot must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException after the
        // attachment is already made.
        slotFilled[slot] = true
        // Example: v 0 into slot 0 gives attachState 0, then v 0 into slot 1 gives attachState 2.
        if (v == 0 && slotFilled[0] && slotFilled[1]) {
            attachState = 2
        } else {
            attachState = v
        }
    }

    /** Puts an item in a hand or slot (as [attachItemToHand]). */
    fun attachItem(slot: Int, v: Int, itemName: String, target: Actor?, spineX: Float, spineY: Float,
                   offset: Vec2 = Vec2(0f), startOffset: Vec2 = Vec2(0f), thresholdX: Float = 0f, angle: Float = 0f) =
        attachItemToHand(slot, v, itemName, target, spineX, spineY, offset, startOffset, thresholdX, angle)

    fun addSpineAt(slot: Int, v: Int, itemName: String, target: Actor?, spineX: Float, spineY: Float,
                   offset: Vec2 = Vec2(0f), startOffset: Vec2 = Vec2(0f), thresholdX: Float = 0f, angle: Float = 0f) =
        attachItemToHand(slot, v, itemName, target, spineX, spineY, offset, startOffset, thresholdX, angle)

    fun attachProp(slot: Int, v: Int, itemName: String, target: Actor?, spineX: Float, spineY: Float,
                   offset: Vec2 = Vec2(0f), startOffset: Vec2 = Vec2(0f), thresholdX: Float = 0f, angle: Float = 0f) =
        attachItemToHand(slot, v, itemName, target, spineX, spineY, offset, startOffset, thresholdX, angle)

    /**
     * For walk, trackPhase 2 ends on the right foot and any other phase on the left; other base
     * animations use the parent's name.
     */
    override val endAnimationName: String
        get() {
            if (baseAnimation == "walk") {
                if (trackPhase == 2) {
                    return this.baseAnimation + "/end_right"
                }
                return this.baseAnimation + "/end_left"
            }
            return super.endAnimationName
        }


    abstract fun getAnimRange(v: Int): Pair<String, String>

    /**
     * With diagonal walking, tries a rotation clip from the current stand clip in the requested
     * flip, then in the opposite flip, and hands lambda to playRotationAnim for the first one the
     * skeleton has. If neither exists, or there is no diagonal walk, it flips direction at once
     * and runs lambda immediately. It logs an error except when a diagonal walker's stand clip
     * ends in 90.
     */
    fun flipAndRun(flip: Boolean, nextAnim: String, lambda: () -> Unit) {
        val script = script
        val standAnim = animationNames[0]

        if (hasDiagonalWalk) {
            // Throws ClassCastException if the script is not a ScriptHuman.
            val script = script as ScriptHuman

            var headAnim = script.getRotationAnim(standAnim, flip)
            if (headAnim != null && spine.state.hasAnimation(headAnim)) {
                script.playRotationAnim(headAnim, nextAnim, flip, {
                    lambda.invoke()
                })
                return
            }
            headAnim = script.getRotationAnim(standAnim, flip.not())
            if (headAnim != null && spine.state.hasAnimation(headAnim)) {
                script.playRotationAnim(headAnim, nextAnim, flip.not(), {
                    lambda.invoke()
                })
                return
            }
            if (!standAnim.endsWith("90")) {
                severe("=== " + name + ": no way to flip from \"" + standAnim + "\" to \"" + nextAnim + "\". Animation can look weird")
            }
            direction = DirectionUtil.flip(direction)
            lambda.invoke()
        } else {
            severe("=== " + name + ": no way to flip from \"" + standAnim + "\" to \"" + nextAnim + "\". Animation can look weird")
            direction = DirectionUtil.flip(direction)
            lambda.invoke()
        }
    }

    /**
     * Returns 0 when the script is not a ScriptHuman. Otherwise it multiplies the clip length by
     * the script's speed factor for track 0, by half of _rate and by _mul, and by 1.35 under
     * INERTIA. Example: length 2, factor 1, _rate 1, _mul 1 gives 1.0, or 1.35 with inertia.
     */
    protected fun getScaledAnimDuration(animName: String, _rate: Float, _mul: Float): Float {
        var result = 0.0f

        val script = script
        if (script is ScriptHuman) {
            var rate = _rate

            rate = rate * 0.5f
            var duration = spine.state.getAnimationDuration(animName) * script.getAnimationSpeedFor(0, animName)
            // The negated comparison also rejects NaN, not only lengths at or below 1e-6.
            if (!(duration > 1e-6f)) {
                throw IllegalStateException("probably animation $animName not found, skeleton=${spine.skelHash}, loaded=${spine.isLoaded}")
            }

            duration = duration * rate
            duration *= _mul

            val mode = script.actorConfig.inertiaMode

            result = when (mode) {
                SpineActor.InertiaMode.NO_INERTIA -> duration
                SpineActor.InertiaMode.INERTIA -> duration * 1.35f
            }
        }

        return result
    }


    fun getHeadTarget(): DualActorScript? = headTarget

    /**
     * The first access casts landscape through villageLandscape and caches the arena; a landscape
     * of another type throws ClassCastException here.
     */
    val lazyRoot: VillageArena by lazy {
        villageLandscape.arena
    }

    fun isItemAttached(): Boolean = itemAttached

    /**
     * Steps 100 pixels in view space along the facing angle, unprojects that point, and normalizes
     * the world offset from worldPositionXZ.
     */
    override val directionVector: Vec2
        get() {
            val camera = landscape.projector

            val angle = getFacingAngle()

            val dir = AngleUtil.vectorFor(angle)
            val moveView = Vec2(x, y).add(dir.scale(100f))
            val delta = camera.unproject(moveView).sub(worldPositionXZ)
            return delta.normalize()
        }


    fun getSlotFilled(): Array<Boolean> = slotFilled

    fun getAttachState(): Int = attachState

    /**
     * Maps the facing angle to a head-track folder name: 135 shares 45, 225 and 315 share from_45,
     * and any unlisted angle, such as 180, falls back to 0.
     */
    fun getAngleSuffix(): String {
        val suffix = when (getFacingAngle()) {
            0 -> "0"
            45 -> "45"
            90 -> "90"
            225, 315 -> "from_45"
            270 -> "from_90"
            135 -> "45"
            else -> "0"
        }
        return suffix
    }

    fun getFadeTime(): Float = fadeTime

    fun getTargetActor(): Actor? = targetActor


    /**
     * Seeded from the current time on first use; it picks footstep sounds and head-forward poses.
     */
    private val randomSource: Random by lazy {
        Random(TimeUtil.now())
    }


    /**
     * Clamps t to [0, 1], eases it between getWalkStartLimit() and 1, and scales the square root
     * of that up to runSpeed. Example: an eased value of 0.25 gives 0.5 × 5 = 2.5.
     */
    private fun easeWalkStart(t: Float): Float {
        val te = t.coerceIn(0f, 1f)

        val t0 = getWalkStartLimit()

        val t2 = EaseUtil.ease(te, t0, 1f)
        val tEnd = 0.0f
        val s2 = runSpeed
        return Math.pow(t2.toDouble(), 0.5).toFloat() * (s2 - tEnd) + tEnd
    }

    /**
     * Maps a body clip to the folder of its head-turn clips; clips not listed give null, and
     * callers then fall back to tracks/head2/0/.
     */
    private fun getHeadTrackPath(_animName: String): String? {
        val animName = _animName

        return when (animName) {
            "walk/0_to_45", "walk/45", "walk/90_to_90" -> "tracks/head2/45/"
            "walk/0" -> "tracks/head2/0/"
            "walk/90", "walk/45_to_90" -> "tracks/head2/90/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            "home_in/direct", "home_in/scene" -> "tracks/head2/0/"
            else -> null
        }
    }

    // Angle encoded in the animation name with the given suffix, 0 if none matches
    private fun getAngleForSuffix(anim: String, suffix: String, time: Float, duration: Float): Int {
        // The leading slash anchors each match, so a name ending in from_45 never matches /45.
        // Negative angles stand for the from_ side.
        if (anim.endsWith("/45$suffix") || anim.endsWith("/diagonal_walk_45$suffix")) {
            return 45
        }
        if (anim.endsWith("/90$suffix")) {
            return 90
        }
        if (anim.endsWith("/from_45$suffix") || anim.endsWith("/diagonal_walk_from_45$suffix")) {
            return -45
        }
        if (anim.endsWith("/from_90$suffix")) {
            return -90
        }
        // Transition clips interpolate by elapsed fraction and truncate toward zero. Example:
        // 0_to_45 at time 0.5 of 1.0 gives 22.
        if (anim.endsWith("/0_to_45$suffix")) {
            return (time / duration * 45.0f).toInt()
        }
        if (anim.endsWith("/0_to_from_45$suffix")) {
            return -(time / duration * 45.0f).toInt()
        }
        if (anim.endsWith("/45_to_0$suffix")) {
            return ((1.0f - time / duration) * 45).toInt()
        }
        if (anim.endsWith("/from_45_to_0$suffix")) {
            return -((1.0f - time / duration) * 45).toInt()
        }
        if (anim.endsWith("/0_to_90$suffix")) {
            return (time / duration * 90).toInt()
        }
        if (anim.endsWith("/0_to_from_90$suffix")) {
            return -(time / duration * 90).toInt()
        }
        if (anim.endsWith("/90_to_0$suffix")) {
            return ((1.0f - time / duration) * 90).toInt()
        }
        if (anim.endsWith("/from_90_to_0$suffix")) {
            return -((1.0f - time / duration) * 90).toInt()
        }
        if (anim.endsWith("/45_to_90$suffix")) {
            return (time / duration * 45).toInt() + 45
        }
        if (anim.endsWith("/from_45_to_from_90$suffix")) {
            return -45 - (time / duration * 45).toInt()
        }
        if (anim.endsWith("/90_to_45$suffix")) {
            return 90 - (time / duration * 45).toInt()
        }
        if (anim.endsWith("/from_90_to_from_45$suffix")) {
            return (time / duration * 45).toInt() - 90
        }
        // Rises from 45 at both ends to 90 halfway through. Example: at a fraction of 0.25, 90 −
        // 0.25 × 2 × 45 gives 67.
        if (anim.endsWith("/45_to_flip_45$suffix")) {
            return (90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f).toInt()
        }
        if (anim.endsWith("/from_45_to_flip_from_45$suffix")) {
            return -(90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f).toInt()
        }
        if (anim.endsWith("/90_to_flip_45$suffix")) {
            return 90 - (time / duration * 45).toInt()
        }
        if (anim.endsWith("/from_90_to_flip_from_45$suffix")) {
            return (time / duration * 45).toInt() - 90
        }
        return 0
    }

    /**
     * Tries the suffixes in a fixed order and moves to the next one whenever the result is 0.
     * Example: walk/45_left fails with no suffix and then gives 45 with _left. A clip whose real
     * angle is 0 at that moment falls through every suffix and still ends at 0.
     */
    override fun getAngleByAnimation(anim: String, time: Float, duration: Float): Int {
        var angle = getAngleForSuffix(anim, "", time, duration)
        if (angle == 0) {
            angle = getAngleForSuffix(anim, "_left", time, duration)
        }
        if (angle == 0) {
            angle = getAngleForSuffix(anim, "_right", time, duration)
        }
        if (angle == 0) {
            angle = getAngleForSuffix(anim, "_start", time, duration)
        }
        if (angle == 0) {
            return getAngleForSuffix(anim, "_end", time, duration)
        }
        return angle
    }

    /** A new command that takes the human into the house. */
    abstract val animationMode: ScriptHuman.HomeIn

    fun getHeadMode(): HeadMode = headMode

    /**
     * Speed falls linearly from runSpeed to 0 as the eased value goes from 0 to 1. Example: an
     * eased value of 0.5 with runSpeed 5 gives 2.5.
     */
    private fun easeWalkEnd(t: Float): Float {
        val te = t.coerceIn(0f, 1f)

        val t0 = getWalkEndMin()
        val t1 = getWalkEndMax()

        val t2 = EaseUtil.ease(te, t0, t1)
        val s2 = runSpeed
        val tEnd = 0.0f
        return s2 + (tEnd - s2) * t2
    }

    abstract fun getWalkStartLimit(): Float

    abstract fun getWalkEndMin(): Float

    abstract fun getWalkEndMax(): Float

    fun getHeadTurner(): HomePair? = headTurner

    fun isReady(): Boolean = ready

    /**
     * Throws ClassCastException if the landscape is not a VillageLandscape.
     */
    protected val villageLandscape: VillageLandscape
        get() = this.landscape as VillageLandscape

    fun hasAnyItemSlot(): Boolean = slotFilled[0] || slotFilled[1]

    /**
     * Places the actor at node 2 of the arena's landscape store, sets direction 2, and hides it.
     */
    fun resetPosition() {
        setWorldPositionXZ(lazyRoot.landscapeStore.getNode(2).position)
        direction = 2
        visible = false
    }

    /**
     * Acts only for a ScriptHuman and only on track 0 events. It installs the footstep listener,
     * starts or stops the hand clip on tracks 1 and 2 for each hand, and then either restarts the
     * head loop on track 3 or stops tracks 3 and 4.
     */
    override fun onAnimationEvent(trackIndex: Int, data: AnimationParams, entry: SpineTrackEntry?) {
        val script = script as? ScriptHuman ?: return
        val baseAnim = animationNames[trackIndex]
        val headTrack = trackEntries[0]
        // Hand clips and head loops follow only the body clip on track 0.
        if (trackIndex == 0) {
            if (headTrack != null && data.name.contains(this.baseAnimation + "/")) {
                // Footsteps are tracked through the listener on the track-0 entry. A delayed hand
                // clip below wraps this listener on the same entry and still calls it.
                headTrack.listener = { state, type, trackEntry, eventName ->
                    onFootstepEvent(script, state, type, trackEntry, eventName)
                }
            }
            // Hand i plays on track i + 1, so the hands use tracks 1 and 2.
            for (i in 0..1) {
                val t = this
                val hand = i
                val clipToPlay = script.getHandAnimName(data.name, i)

                if (!(headTrack == null || clipToPlay == "")) {
                    // When the clip has a delay, the hand clip waits for an event of type 0 on the
                    // track-0 entry. The existing listener is chained first so footsteps keep
                    // firing.
                    if (data.delay > 0f) {
                        val previous = headTrack.listener
                        headTrack.listener = { state, type, trackEntry, eventName ->
                            previous?.invoke(state, type, trackEntry, eventName)
                            t.playNextHeadTrack(script, hand, data, clipToPlay, state, type, trackEntry, eventName)
                        }
                    } else {
                        // Plays the same parameters with the hand clip's name, speed set to NaN
                        // and reverse cleared.
                        script.activityMixer.playAnimation(hand + 1, data.copy(name = clipToPlay, speed = Float.NaN, reverse = false))
                    }
                } else {
                    // An empty hand clip name, or no track-0 entry, fades that hand's track out
                    // over 0.2.
                    script.activityMixer.stop(hand + 1, 0.2f)
                }
            }

            if (headTrack != null && script.isHandTrackAnim(data.name)) {
                val baseNext = script.getHandTrackPrefix(baseAnim)
                val nextNext = script.getHandTrackPrefix(data.name)

                // Restarts the head loop when track 3 has nothing playing or when the hand-track
                // prefix changes between the old base clip and the new one.
                if (animationNames[3].length == 0 || baseNext != null && nextNext != null && nextNext != baseNext) {
                    when (this.headMode) {
                        HeadMode.NONE, HeadMode.TARGET -> {}
                        HeadMode.RANDOM_FORWARD -> playRandomHeadForward()
                        HeadMode.RANDOM -> playRandomHead(true)
                    }
                }
            } else {
                // Body clips that are not hand-track clips stop both head tracks.
                script.activityMixer.stop(3, 0.08f)
                script.activityMixer.stop(4, 0.08f)
            }
        }
    }

    /**
     * Starts the delayed hand clip only for events of type 0; the other event types pass through
     * without effect.
     */
    private fun playNextHeadTrack(
      script: ScriptHuman,
      hand: Int,
      animData: AnimationParams,
      clipToPlay: String,
      t: SpineAnimationState,
      type: Int,
      entry: SpineTrackEntry,
      eventName: String
    ) {
        if (type == 0) {
            script.activityMixer.playAnimation(hand + 1, animData.copy(name = clipToPlay, speed = Float.NaN, reverse = false))
        }
    }

    /**
     * Plays a footstep only for events of type 5 named step.
     */
    private fun onFootstepEvent(
      script: ScriptHuman,
      t: SpineAnimationState,
      type: Int,
      entry: SpineTrackEntry,
      eventName: String
    ) {
        if (type == 5 && eventName == "step") {
            // nextInt(7) gives 0 to 6, so the file is footsteps1.ogg through footsteps7.ogg.
            val footStepNumber = randomSource.nextInt(7)

            val clip = script.gameContext.soundManager.createChannel("footsteps" + (footStepNumber + 1) + ".ogg")
            script.soundPlayer.playSound(clip)
        }
    }

    /**
     * Returns unless the script is a running ScriptHuman. The prefix comes from the variant folder
     * and the angle suffix, or else from the body clip's head path, or else tracks/head2/0/. Each
     * completed clip calls this again with first false, so the loop runs until the script stops, a
     * clip is missing or playback returns null. Track 4 is always stopped.
     */
    private fun playRandomHead(first: Boolean) {
        val script = script as? ScriptHuman
        if (script == null || !script.isRunning) return

        val prefix = variant?.let { it.folder + "/tracks/head/" + getAngleSuffix() + "/" }
            ?: getHeadTrackPath(animationNames[0])
            ?: "tracks/head2/0/"
        val animName = prefix + listOf("head_left", "head_right").random()

        if (script.spineObject.state.hasAnimation(animName)) {
            val currentName = animationNames[3].substringAfterLast('/')
            // Queues an empty clip on track 3 with fadeTime and a delay chosen from the current
            // head clip's name, so the head blends out before the next turn.
            script.spineObject.state.addEmptyAnimation(3, fadeTime, script.randomHeadDelay(currentName))
            val entry = script.activityMixer.playAnimation(3, AnimationParams(animName, false, !first, false, script.randomHeadDelay("head"), Float.NaN, reverse = false)) ?: return
            entry.runOnComplete { playRandomHead(false) }
        } else {
            // Only a missing clip under a prefix other than tracks/head2/0/ is logged.
            if (prefix != "tracks/head2/0/" && !spine.state.hasAnimation(animName)) {
                severe("=== " + name + ": Head animation not found: " + animName)
            }
            script.activityMixer.stop(3, 0.08f)
        }
        script.activityMixer.stop(4, 0.08f)
    }

    /**
     * Treats names[1] as the forward pose and picks one of names[0], names[2] and names[3]. It
     * first queues the way back from the current pose to forward, where names[3] goes through
     * names[2], and then the turn to the new pose, where names[3] is again reached through
     * names[2]. The last entry's completion starts the next round.
     */
    private fun playRandomHeadForward() {
        val script = script as? ScriptHuman
        if (script == null || !script.isRunning) return

        val forwardAnim = HeadForwardAnims.names[1]
        val nextAnim = when (randomSource.nextInt(3)) {
            0 -> HeadForwardAnims.names[0]
            1 -> HeadForwardAnims.names[2]
            else -> HeadForwardAnims.names[3]
        }
        val currentAnim = animationNames[3]

        // return from the current head pose to the forward pose
        if (currentAnim == HeadForwardAnims.names[0]) {
            script.activityMixer.playAnimation(3, AnimationParams(forwardAnim, false, true, false, script.randomHeadDelay(currentAnim), Float.NaN, reverse = false))
        } else if (currentAnim == HeadForwardAnims.names[2]) {
            script.activityMixer.playAnimation(3, AnimationParams(currentAnim, false, true, true, script.randomHeadDelay(currentAnim), Float.NaN, reverse = false))
            script.activityMixer.playAnimation(3, AnimationParams(forwardAnim, false, true, false, 0.0f, Float.NaN, reverse = false))
        } else if (currentAnim == HeadForwardAnims.names[3]) {
            script.activityMixer.playAnimation(3, AnimationParams(currentAnim, false, true, true, script.randomHeadDelay(currentAnim), Float.NaN, reverse = false))
            script.activityMixer.playAnimation(3, AnimationParams(HeadForwardAnims.names[2], false, true, true, 0.0f, Float.NaN, reverse = false))
            script.activityMixer.playAnimation(3, AnimationParams(forwardAnim, false, true, false, 0.0f, Float.NaN, reverse = false))
        }

        // then turn to the randomly chosen pose
        val entry = if (nextAnim == HeadForwardAnims.names[0]) {
            script.activityMixer.playAnimation(3, AnimationParams(nextAnim, false, true, false, script.randomHeadDelay(forwardAnim), Float.NaN, reverse = false))
        } else if (nextAnim == HeadForwardAnims.names[2]) {
            script.activityMixer.playAnimation(3, AnimationParams(nextAnim, false, true, false, script.randomHeadDelay(forwardAnim), Float.NaN, reverse = false))
        } else if (nextAnim == HeadForwardAnims.names[3]) {
            script.activityMixer.playAnimation(3, AnimationParams(HeadForwardAnims.names[2], false, true, false, script.randomHeadDelay(forwardAnim), Float.NaN, reverse = false))
            script.activityMixer.playAnimation(3, AnimationParams(nextAnim, false, true, false, 0.0f, Float.NaN, reverse = false))
        } else {
            null
        }
        // Throws if the final playAnimation returned null.
        checkNotNull(entry) { "track is null, name2=$nextAnim" }
        entry.runOnComplete { playRandomHeadForward() }
        script.activityMixer.stop(4, 0.08f)
    }


    /**
     * Clears the custom slot and all three fixed slots whichever one held the item, drops the
     * attachment named itemName, and empties both hand flags; attachState and itemAttached stay as
     * they were.
     */
    fun removeItem(itemName: String) {
        this.slotName?.let {
            this.spine.removeSkeletonFromSlot(it)
        }
        this.spine.removeSkeletonFromSlot("object_l")
        this.spine.removeSkeletonFromSlot("object_r")
        this.spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        slotFilled[1] = false
        slotFilled[0] = false
    }

    /** Drops the item [itemName] from the hand at once (as [removeItem]). */
    fun dropSlotNow(itemName: String) = removeItem(itemName)

    fun detachItem(itemName: String) = removeItem(itemName)

    fun removeSpine(itemName: String) = removeItem(itemName)

    fun detachProp(itemName: String) = removeItem(itemName)

    /** Whether the human is out of the house, in the scene ([isSpawned] tells so). */
    fun hasLeftHouse(): Boolean = isSpawned

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    /**
     * Sets stepIndex from the base clip. A steady clip keeps trackPhase. The _left clip of a
     * listed transition gives 1 before its halfway point and 2 after, the _right clip the reverse,
     * and any other name gives 0. Example: walk/0_to_45_left at 70% gives 2.
     */
    override fun resetHook() {
        val name = animationNames[0]

        val newIndex = if (name == resolveAnimationName("default")
          || name == resolveAnimationName("0")
          || name == resolveAnimationName("45")
          || name == resolveAnimationName("90")
          || name == resolveAnimationName(baseAnimation + "/from_45")
          || name == resolveAnimationName(baseAnimation + "/from_90")
        ) {
            trackPhase
        } else if (name == pairs0To45[0]
          || name == pairs0ToFrom45[0]
          || name == pairs45To90[0]
          || name == pairsFrom45ToFrom90[0]
          || name == pairs90To45[0]
          || name == pairsFrom90ToFrom45[0]
          || name == pairs45To0[0]
          || name == pairsFrom45To0[0]
        ) {
            val entry = getCurrentTrackEntry()
            // Clamping keeps a track time that has run past its duration at a fraction of 1.
            val t = (entry.trackTime / entry.trackDuration).coerceIn(0f, 1f)
            if (t < 0.5f) 1 else 2
        } else if (name == pairs0To45[1]
          || name == pairs0ToFrom45[1]
          || name == pairs45To90[1]
          || name == pairsFrom45ToFrom90[1]
          || name == pairs90To45[1]
          || name == pairsFrom90ToFrom45[1]
          || name == pairs45To0[1]
          || name == pairsFrom45To0[1]
        ) {
            val entry = getCurrentTrackEntry()
            val t = (entry.trackTime / entry.trackDuration).coerceIn(0f, 1f)
            if (t < 0.5f) 2 else 1
        } else {
            0
        }

        stepIndex = newIndex
    }

    /**
     * The early return stops a repeated name from reloading the skeleton. Null loads grandpa.skel
     * and gives directionIndex 1, and animation flags are refreshed after every change.
     */
    fun setSkeleton(skeleton: String?) {
        if (this.skeletonName == skeleton) return
        this.skeletonName = skeleton

        this.spine.setSkeleton((skeleton ?: "grandpa") + ".skel")

        val desiredIndex = skeleton?.let { skeletonSlotIndex[it] } ?: 1
        directionIndex = desiredIndex

        updateAnimationFlags()
    }

    /**
     * When timeLeft runs out, the actor switches to RANDOM with no target and restarts the random
     * head loop. While a target is set, it measures the target's angle from a point ahead of the
     * body in image space, subtracts the body's angle, and divides by 45 clamped to [-1, 1]. The
     * sign picks head_left or head_right on track 4 and the magnitude becomes its alpha. Example:
     * 75° against a body angle of 45 gives 0.67 on head_left.
     */
    fun updateHeadTracking(delta: Int) {
        val script = script as? ScriptHuman ?: return

        timeLeft -= delta
        if (timeLeft <= 0) {
            setHeadVariation(HeadMode.RANDOM)
            playRandomHead(true)
        }

        val baseAnim = animationNames[0]
        val headTarget = this.targetActor

        if (headTarget != null) {
            val prefix = getHeadTrackPath(baseAnim) ?: "tracks/head2/0/"

            val baseAngle = script.human.getAngleByAnimation(baseAnim)
            // A body angle of 0 is measured against 30 instead.
            val angle = if (abs(baseAngle) < 1e-6f) 30 else baseAngle

            // The reference point lies 50 units along world Z from the script's position.
            val forward = script.toImageSpace2d(script.worldPosition.add(Vec2(0f, 50f)))
            val targetPos = script.toImageSpace2d(Vec2(headTarget.worldX, headTarget.worldZ)).sub(forward).normalize()

            // Mirroring x by the sign of direction measures the angle on the side the actor faces.
            targetPos.data[0] = targetPos.data[0] * DirectionUtil.sign(direction)

            // 57.29578 converts radians to degrees.
            val angle2 = Math.min(
                Math.max(
                    (atan2(targetPos.data[1].toDouble(), targetPos.data[0].toDouble()).toFloat() * 57.29578f - angle) / 45.0f,
                    -1.0f
                ),
                1.0f
            )

            val trackIndex = if (angle2 > 0.0f) 0 else 1
            val trackName = prefix + arrayOf("head_left", "head_right")[trackIndex]

            // The clip is restarted only when the left/right choice changes; the blend is still
            // updated every call.
            if (animationNames[4] != trackName) {
                script.activityMixer.playAnimation(4, AnimationParams(trackName, false, false, false, 0.0f, Float.NaN, reverse = false))
            }

            trackEntries[4]?.alpha = abs(angle2)
        }
    }

    /**
     * walk/start eases speed up, while walk/end, the two sided end clips and any walk/…_end clip
     * ease it down; all other clips use the parent's speed.
     */
    override fun computeTrackSpeed(name: String, t0: Float): Float {
        when (name) {
            "walk/start" -> return easeWalkStart(t0)
            "walk/end" -> return easeWalkEnd(t0)
            "walk/end_right" -> return easeWalkEnd(t0)
            "walk/end_left" -> return easeWalkEnd(t0)
            else -> {
                if (name.startsWith("walk/") && name.endsWith("_end")) {
                    return easeWalkEnd(t0)
                }
                return super.computeTrackSpeed(name, t0)
            }
        }
    }

    fun setHeadTarget(target: DualActorScript?) {
        this.headTarget = target
    }

    fun setItemAttached(attached: Boolean) {
        this.itemAttached = attached
    }

    override fun doExited() {
        resetState()
    }

    /**
     * Clearing the skeleton loads the default one, then the skin is cleared; doExited runs this
     * same reset.
     */
    override fun resetState() {
        super.resetState()
        this.setSkeleton(null)
        this.setSkinName(null)
    }

    fun setTargetActor(actor: Actor?) {
        this.targetActor = actor
    }

    /** Turns the head as [type] says, to [target], for [time] ms (as [setHeadVariation]). */
    fun setHeadVariationFor(type: HeadMode, target: Actor? = null, time: Int = Int.MAX_VALUE) = setHeadVariation(type, target, time)

    /**
     * Sets mode, target and countdown together, so a mode change always replaces the target. The
     * default time of Int.MAX_VALUE keeps the mode for as long as any realistic run of updates
     * lasts.
     */
    fun setHeadVariation(type: HeadMode, target: Actor? = null, time: Int = Int.Companion.MAX_VALUE) {
        this.headMode = type
        this.targetActor = target
        this.timeLeft = time
    }

    companion object {
        private val defaultSpeeds = Array(8) { 50f }
        /**
         * The twelve turn transitions; walkAnimsAll adds _left and _right to each name, giving 24.
         */
        val baseWalkAnims = listOf(
            "walk/0_to_45",
            "walk/0_to_from_45",
            "walk/0_to_90",
            "walk/0_to_from_90",
            "walk/45_to_0",
            "walk/45_to_90",
            "walk/90_to_0",
            "walk/90_to_45",
            "walk/from_45_to_0",
            "walk/from_45_to_from_90",
            "walk/from_90_to_0",
            "walk/from_90_to_from_45"
        )
        val walkAnimsAll = (baseWalkAnims.map{ it + "_left" }) + (baseWalkAnims.map{ it + "_right"})

        /**
         * Each pair has the _left clip at index 0 and the _right clip at index 1, the order
         * resetHook relies on.
         */
        private val pairs0To45 = arrayListOf("walk/0_to_45_left", "walk/0_to_45_right")
        val pairs0To45Anims: ArrayList<String>
            get() = pairs0To45
        private val pairs0ToFrom45 = arrayListOf("walk/0_to_from_45_left", "walk/0_to_from_45_right")
        val pairs0ToFrom45Anims: ArrayList<String>
            get() = pairs0ToFrom45
        private val pairs0To90 = arrayListOf("walk/0_to_90_left", "walk/0_to_90_right")
        val pairs0To90Anims: ArrayList<String>
            get() = pairs0To90
        private val pairs0ToFrom90 = arrayListOf("walk/0_to_from_90_left", "walk/0_to_from_90_right")
        val pairs0ToFrom90Anims: ArrayList<String>
            get() = pairs0ToFrom90
        private val pairs45To0 = arrayListOf("walk/45_to_0_left", "walk/45_to_0_right")
        private val pairs45To90 = arrayListOf("walk/45_to_90_left", "walk/45_to_90_right")
        private val pairs90To0 = arrayListOf("walk/90_to_0_left", "walk/90_to_0_right")
        private val pairs90To45 = arrayListOf("walk/90_to_45_left", "walk/90_to_45_right")
        private val pairsFrom45To0 = arrayListOf("walk/from_45_to_0_left", "walk/from_45_to_0_right")
        private val pairsFrom45ToFrom90 = arrayListOf("walk/from_45_to_from_90_left", "walk/from_45_to_from_90_right")
        val pairsFrom45ToFrom90Anims: ArrayList<String>
            get() = pairsFrom45ToFrom90
        private val pairsFrom90To0 = arrayListOf("walk/from_90_to_0_left", "walk/from_90_to_0_right")
        private val pairsFrom90ToFrom45 = arrayListOf("walk/from_90_to_from_45_left", "walk/from_90_to_from_45_right")
    }

    /** Turns the head as [mode] says, with no target and no time limit ([setHeadVariation]). */
    fun turnHead(mode: HeadMode) = setHeadVariation(mode)
}
