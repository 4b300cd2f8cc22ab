/*
 * Base script for human actors in a village landscape: it drives a HeadTurnActor through queued
 * commands that play Spine clips and finish when those clips complete or when posted callbacks
 * run. Turn, HomeOut, HomeIn, Spawn and ZTransitionLeftRight play clips on activityMixer track 0
 * and then call finish. The overridden transition hooks pick bridge clips between walk angles (0,
 * 45, 90, from_45, from_90) and set how long each cross-fade lasts. When the facing changes,
 * updateDirectionState moves held items between the object_l and object_r slots and mirrors the
 * hand clips on tracks 1 and 2, holding the shared interrupted flag so those cross-fades take 0
 * seconds.
 */
package app.commands

import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import actor.command.ZTransitionCommand
import animals.PigActor
import names.NameHashes
import collection.MathUtils
import color.applyDistanceColorTransform
import events.EventBus
import homein.HomeInAnimations
import homeout.HomeOutAnimations
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import angles.AngleUtil
import nav.DebugFlags
import nav.DirectionUtil
import rs.core.debugLog
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.LandscapeScript
import village.VillageLandscape

/**
 * The spine actor must be a HeadTurnActor, because human casts spine on every access and the cast
 * throws otherwise.
 */
abstract class ScriptHuman(id: String) : LandscapeScript(id) {

	companion object

	/**
	 * Track time on track 0 after which HomeOut clears the actor's pseudoZ to NaN.
	 */
	protected var pseudoZTime = 1f
	/**
	 * HomeOut finishes once track time passes duration minus this margin; for a 1.5 clip that is
	 * any time past 1.4.
	 */
	protected var completeMargin = 0.1f

	val human: HeadTurnActor get() = spine as HeadTurnActor
	/**
	 * createExitCommand hands out this same HomeIn object each time rather than building a new
	 * one.
	 */
	val homeInState: HomeIn get() = human.animationMode


	/** The command the human leaves the scene with: into the house ([homeInState]). */
	fun createExitCommand(): ScriptCommand = homeInState

	/**
	 * getAnimationSpeedFor multiplies spine.speedFactor by this for the eight walk bridge clips;
	 * at 1 they run at the actor's own speed.
	 */
	private var walkSpeedScale = 1f

	/** The speed of the walk's turn clips, against the walk's. */
	fun setScale(scale: Float) {
		walkSpeedScale = scale
	}
	/**
	 * separateActors pushes the actor away from each entry; getSpawnedActors returns this live
	 * list itself, so subclasses add to it directly.
	 */
	private val spawnedActors = ArrayList<SpineActor>()

	protected fun getSpawnedActors(): ArrayList<SpineActor> {
		return spawnedActors
	}

	/** The script is to be run by [actor]. */
	fun attachActor(actor: Actor) {
		this.actor = actor
	}

	open fun isReady(): Boolean {
		return !mapTools.isLocked()
	}

	/**
	 * Each tick: inactive scripts do nothing; if the first animation name is not allowed, hand
	 * tracks 3 and 4 fade out over 0.08 and nothing else runs; only TARGET head mode does
	 * per-frame work.
	 */
	override fun onUpdate(timeMillis: Long) {
		super.onUpdate(timeMillis)
		if (!isActive) return

		// canPlayAnim also asks any parent ScriptHuman, so for example "rotation/0" on the first
		// name stops the hand tracks.
		if (!canPlayAnim(spine.animationNames[0])) {
			activityMixer.stop(3, 0.08f)
			activityMixer.stop(4, 0.08f)

			return
		}

		if (actor.script !is ScriptHuman) throw IllegalStateException("not a human script")

		when (human.getHeadMode()) {
			HeadTurnActor.HeadMode.NONE, HeadTurnActor.HeadMode.RANDOM, HeadTurnActor.HeadMode.RANDOM_FORWARD -> {}

			HeadTurnActor.HeadMode.TARGET -> {
				val elapsedMs = timeMillis
				// The update time is passed through truncated to Int.
				human.updateHeadTracking(elapsedMs.toInt())
				return
			}
		}

	}

	/**
	 * Queues a RotateHumanCommand toward the current facing angle after AngleUtil snaps it.
	 */
	protected fun addTurnAction() {
		val angle = AngleUtil.snapAngle(human.getFacingAngle())
		add(RotateHumanCommand(angle))
	}


	/**
	 * toDirection 0 asks for the opposite of the current direction; init rejects anything but 0, 1
	 * and 2.
	 */
	inner class Turn(private val toDirection: Int = 0) : ScriptCommand() {
		private val name = "turn(" + DirectionUtil.toName(toDirection) + ")"
		override fun describe() = name

		init {
			require(toDirection in listOf(1, 2, 0))
		}

		override fun execute() {
			// 0 means "turn to the opposite direction"
			val toDirection = if (toDirection == 0) DirectionUtil.flip(actor.direction) else toDirection
			// Already facing the target: finish at once without playing any clip.
			if (toDirection == actor.direction) {
				finish()
				return
			}

			startWalk()

			val variant = spine.variant
			// With a variant transition clip, it plays once on track 0 and the direction flip is
			// posted when it completes, or at once if the mixer returns null. Otherwise
			// human.flipAndRun plays the walk flip and the command only finishes, without touching
			// actor.direction here.
			val rv = variant?.getTransitionBefore()
			if (rv != null) {
				val entry = scene.activityMixer.playAnimation(0, AnimationParams(rv, false))
				if (entry == null) scheduleTurn()
				else entry.runOnComplete {
					scheduleTurn()
				}
			} else {
				playWalkTransition(true, "walk/0") {
					scheduleComplete()
				}
			}
		}

		private fun scheduleTurn() {
			// applyTurn runs later through the view's thread controller, not inside the clip
			// callback.
			landscapeView.getThreadController().post { applyTurn() }
		}

		private fun applyTurn() {

			// Flips the current direction instead of assigning toDirection; execute has already
			// returned when the two were equal.
			actor.direction = DirectionUtil.flip(actor.direction)
			human.updateDirection()


			finish()
		}

		private fun scheduleComplete() {
			landscapeView.getThreadController().post { completeTurn() }
		}

		private fun completeTurn() {
			finish()
		}

	}


	/**
	 * After the script ends, the distance tint is applied again and the head stops tracking any
	 * target.
	 */
	override fun onFinish() {
		super.onFinish()

		applyDistanceTint()
		human.setTargetActor(null)
	}

	/**
	 * Starts from the array 1,1,1,1,0,0,0,0, lets the view's color context adjust it for
	 * spine.distanceMeters, then sets it on spineObject and applies it.
	 */
	fun applyDistanceTint() {
		val colorTransformR = floatArrayOf(1f, 1f, 1f, 1f,  0f, 0f, 0f, 0f)
		landscapeView.getColorContext().applyDistanceColorTransform(colorTransformR, spine.distanceMeters)

		spineObject.setColorTransform(colorTransformR)
		spineObject.applyColorTransform()
	}

	/**
	 * Brings the actor out of the house: it is placed at nav node 2's x, made visible, and the
	 * exit clip plays on track 0. The command finishes at or near the clip's end. spawnSlot picks
	 * the clip pair when the head turner has none, and slot 1 ends facing direction 1.
	 */
	inner class HomeOut(private val spawnSlot: Int = 0): ScriptCommand() {
		private val name = "homeOut"

		override fun describe() = name

		override fun execute() {
			// The actor must be spawned here; it is placed at the house position below.
			require(scene.spine.isSpawned) { "Actor ${scene.spine.getName()} is not spawned" }

			// The actor faces direction 2 for the whole exit.
			direction = 2

			val housePos = nav.getNode(2)
			actor.worldX = housePos.getPosition()[0]

			// worldZ takes VillageLandscape.shedX. pseudoZ stays one unit past houseEdgeX until
			// update clears it after pseudoZTime.
			actor.worldZ = VillageLandscape.shedX
			actor.pseudoZ = VillageLandscape.houseEdgeX + 1f
			actor.setVisible(true)

			val human = human
			// The head turner's homeOut pair wins; otherwise getHandSlotPair(spawnSlot) supplies
			// it. first plays on track 0, and second then "idle" play on the game animator.
			val entry = (human.getHeadTurner()?.homeOut ?: getHandSlotPair(spawnSlot))

			activityMixer.playAnimation(0, AnimationParams(entry.first, false, false))
			gameContext.getAnimator().playAnimation(entry.second, timeScale)
			gameContext.getAnimator().playAnimation("idle", timeScale, true)
		}

		/**
		 * Clears pseudoZ so the depth override never outlives the command, whichever path finishes
		 * it.
		 */
		override fun finish() {
			actor.pseudoZ = Float.NaN
			super.finish()
		}

		/**
		 * With no clip on track 0 there is nothing to wait for, so the command finishes.
		 */
		override fun update(time: Float) {
			val entry = spine.trackEntries[0]
			if (entry == null) {
				finish()
				return
			}

			if (entry.getTrackTime() > pseudoZTime) actor.pseudoZ = Float.NaN

			// Example with duration 2.0 and margin 0.1: finish at any track time above 1.9, or
			// when the entry reports completion.
			if (entry.isComplete() || entry.getTrackTime() > entry.getTrackDuration() - completeMargin) {
				actor.worldZ = VillageLandscape.shedX

				// Only spawn slot 1 turns to direction 1 at the end; other slots keep direction 2.
				if (spawnSlot == 1) {
					direction = 1
				}

				finish()
			}
		}
	}

	/**
	 * Enters the house. It is not inner, so it reaches the script by casting scene to ScriptHuman.
	 * If scene.direction is not 1, the actor walks and flips first, and onReady (a subclass step)
	 * runs after that; otherwise onReady runs at once.
	 */
	abstract class HomeIn : ScriptCommand() {

		val human: HeadTurnActor get() = (scene as ScriptHuman).human
		private val name = "homeIn"
		/**
		 * Set through animPairValue. update reads only its first name, as one of the clips whose
		 * track time counts toward timeThreshold.
		 */
		private var animPair: Pair<String, String>? = null

		override fun execute() {
			if (scene.direction != 1) {
				scene.startWalk()
				human.flipAndRun(true, "walk/0", ::finishHomeIn)
			} else {
				onReady()
			}
		}

		private fun finishHomeIn() {
			onReady()

		}

		abstract fun onReady()

		override fun describe() = name

		/**
		 * Sends a "disappear" event carrying the scene and tells the human it exited before the
		 * base finish.
		 */
		override fun finish() {
			scene.eventBus.dispatch(EventBus.Event("disappear", scene))

			human.exited()

			super.finish()
		}

		var animPairValue: Pair<String, String>?
			get() = animPair
			set(value) {
				animPair = value
			}

		var enabled = true
		/**
		 * Track time the enter clip must pass before pseudoZ is set in front of the house edge.
		 */
		var timeThreshold = 1f

		/**
		 * timeThresh is the track time only when track 0 plays an enter clip of HomeIn or HomeOut,
		 * animPair's first clip, or the head turner's homeIn first clip; otherwise it is 0.
		 * Example: threshold 1 and an enter clip at 1.2 sets pseudoZ to houseEdgeX + 1.
		 */
		override fun update(time: Float) {
			val trackEntry = scene.spine.trackEntries[0]
			if (trackEntry == null) {
				finish()
				return
			}

			val nameOfTrack = trackEntry.getAnimationName()
			val isWalkCurrent = (HomeInAnimations.enterAnims + HomeOutAnimations.enterAnims).contains(nameOfTrack)
			val timeThresh: Float
			if (isWalkCurrent) {
				timeThresh = trackEntry.getTrackTime()
			} else {
				if (nameOfTrack == animPair?.first) {
					timeThresh = trackEntry.getTrackTime()
				} else {
					if (nameOfTrack == human.getHeadTurner()?.homeIn?.first) {
						timeThresh = trackEntry.getTrackTime()
					} else {
						timeThresh = 0f
					}
				}

			}

			if (timeThresh > timeThreshold) human.setPseudoZ(VillageLandscape.houseEdgeX + 1f)

			// Unlike HomeOut, this finishes only on full completion, with no margin.
			if (trackEntry.isComplete()) finish()
		}

	}

	/**
	 * Stops the actor and finishes in the same call; addHomeOutSpawn places it between the door
	 * wait and HomeOut.
	 */
	inner class Spawn : ScriptCommand() {
		private val name = "spawn"
		override fun describe() = name

		override fun execute() {
			stopActor()
			finish()
		}

	}

	/**
	 * False for rotation/ clips and for bridges under the base animation. With base "walk",
	 * "walk/0_to_45" is false and "walk/45" is true.
	 */
	open fun isPlainWalkAnim(baseAnim: String): Boolean {
		return !baseAnim.startsWith("rotation/") && !isDirectionalTransition(baseAnim)
	}

	private fun isDirectionalTransition(baseAnim: String): Boolean {
		return baseAnim.startsWith(spine.baseAnimation + "/") && baseAnim.contains("_to_")
	}

	/**
	 * The step flips first. Attach state 2 or 3, or an attached item, returns before either hand
	 * is touched.
	 */
	override fun updateDirectionState(swapAnimations: Boolean) {
		spine.flipStep()

		if (human.getAttachState() == 2 || human.getAttachState() == 3) return
		if (human.isItemAttached()) return

		if (DebugFlags.enabled && (debug || spine.verbose)) debugLog("===" + actor.name + ".onChangeDirection(swapAnimations=" + swapAnimations + ")")

		// Items held in one hand move to the other hand when the direction changes
		val map = spine.attachments
		for (slot in map.entries.toTypedArray()) {
			// The old slot name is kept because removeSkeletonFromSlot needs it after the entry's
			// slot and bone are rewritten.
			val attachSlot = slot.value.slot
			// Only entries whose slot and bone both name the same hand are swapped; any others are
			// left as they are.
			if (slot.value.slot == "object_l" && slot.value.bone == "object_l") {
				slot.value.slot = "object_r"
				slot.value.bone = "object_r"
			} else if (slot.value.slot == "object_r" && slot.value.bone == "object_r") {
				slot.value.slot = "object_l"
				slot.value.bone = "object_l"
			} else continue

			if (DebugFlags.enabled && (debug || spine.verbose)) debugLog("===" + actor.name + ".attachItemToHand(slot=" + slot.value.slot + " bone=" + slot.value.bone + " angle=" + slot.value.angBias + ")")
			// Entries without an object keep their swapped names, but no skeleton is moved.
			val obj = slot.value.obj ?: continue
			spineObject.removeSkeletonFromSlot(attachSlot)
			spineObject.attachSkeletonToSlot(
				slot.value.slot,
				slot.value.bone,
				slot.value.mass,
				slot.value.scale,
				slot.value.angBias,
				slot.value.sx,
				slot.value.sy,
				slot.value.x,
				slot.value.y,
				slot.value.mixDuration,
				slot.value.discardSlot,
				obj
			)
		}

		// Without swapAnimations, only the attachments change hands.
		if (!swapAnimations) return

		// Index 0 takes animationNames[2] and index 1 takes animationNames[1]; both are mirrored
		// before being played on the swapped slots.
		val handAnims = arrayOf(spine.animationNames[2], spine.animationNames[1])
		for (i in handAnims.indices) {
			val handAnim = handAnims[i]
			handAnims[i] = NameHashes.mirror(handAnims[i])
		}

		// While this is set, getTransitionDuration returns 0, so the stops and plays below cut
		// over without fading; it is cleared at the end.
		interrupted = true

		for (i in 0..1) {
			// Tracks 1 and 2 hold the hand clips for slots 0 and 1; filled ones stop at once.
			if (human.getSlotFilled()[i]) activityMixer.stop(i + 1, 0f)
		}

		// Swap left and right hand slots
		val f = human.getSlotFilled()[1]
		// The filled flags swap with the items, so each hand clip is replayed on the other track.
		human.getSlotFilled()[1] = human.getSlotFilled()[0]
		human.getSlotFilled()[0] = f

		for (i in 0..1) {
			if (!human.getSlotFilled()[i]) {
				continue
			}

			val handAnim = handAnims[i]
			// An empty mirrored name is logged as severe, and that hand gets no clip.
			if (handAnim == "") {
				severe("carryAnimName is empty for " + human.name)
				continue
			}

			val handRotAnim = isHandTrackAnim(handAnim)
			activityMixer.playAnimation(i + 1, AnimationParams(handAnim, !handRotAnim, false, handRotAnim))
		}

		interrupted = false
	}

	/**
	 * True for names such as ".../hand_carry_left_to_right" or anything under
	 * "tracks/hand/rotation/".
	 */
	fun isHandTrackAnim(handAnim: String): Boolean {
		return handAnim.contains("left_to_right") || handAnim.contains("right_to_left") || handAnim.startsWith("tracks/hand/rotation/")
	}

	/**
	 * Returns null while the human is not ready. From a walk clip it gives one bridge to an angled
	 * clip; from angled clips it gives one or two steps. Example with base "walk": from walk/90 to
	 * walk/from_90 gives [walk/90_to_0, walk/0_to_from_90]. Unmatched pairs fall back to super.
	 */
	override fun resolveTransition(cur: String, next: String): Array<String>? {

		if (!human.isReady()) return null

		val walkRunAnims = walkRunAnimations
		val baseKey = spine.baseAnimation
		if (walkRunAnims.contains(cur)) {
			when (next) {
				baseKey + "/45" -> return arrayOf("$baseKey/0_to_45")
				baseKey + "/from_45" -> return arrayOf("$baseKey/0_to_from_45")
				baseKey + "/90" -> return arrayOf("$baseKey/0_to_90")
				baseKey + "/from_90" -> return arrayOf("$baseKey/0_to_from_90")
				else -> return super.resolveTransition(cur, next)
			}
		}

		if (HeadTurnActor.pairs0To45Anims.contains(cur) || cur == baseKey + "/45") {
			if (walkRunAnims.contains(next)) return arrayOf("$baseKey/45_to_0")
			else if (next == baseKey + "/90") return arrayOf("$baseKey/45_to_90")
			else if (next == baseKey + "/from_45") return arrayOf("$baseKey/0_to_from_45")
			else if (next == baseKey + "/from_90") return arrayOf("$baseKey/0_to_from_90")
		} else if (HeadTurnActor.pairs0ToFrom45Anims.contains(cur) || cur == baseKey + "/from_45") {
			if (walkRunAnims.contains(next)) return arrayOf("$baseKey/from_45_to_0")
			else if (next == baseKey + "/from_90") return arrayOf("$baseKey/from_45_to_from_90")
			else if (next == baseKey + "/45") return arrayOf("$baseKey/0_to_45")
			else if (next == baseKey + "/90") return arrayOf("$baseKey/0_to_90")
			// The from_45 group returns null for an unmatched next clip instead of asking super.
			return null
		} else if (HeadTurnActor.pairs0To90Anims.contains(cur) || cur == baseKey + "/90") {
			if (next == baseKey + "/from_90") return arrayOf(
				"$baseKey/90_to_0",
				baseKey + "/0_to_from_90"
			)
			else if (next == baseKey + "/from_45") return arrayOf(
				"$baseKey/90_to_0",
				baseKey + "/0_to_from_45"
			)
			else if (walkRunAnims.contains(next)) return arrayOf("$baseKey/90_to_0")
			else if (next == baseKey + "/45") return arrayOf("$baseKey/90_to_45")
		} else if (HeadTurnActor.pairsFrom45ToFrom90Anims.contains(cur) || HeadTurnActor.pairs0ToFrom90Anims.contains(cur) || cur == baseKey + "/0_to_from_90" || cur == baseKey + "/from_90") {
			if (walkRunAnims.contains(next)) return arrayOf("$baseKey/from_90_to_0")
			else if (next == baseKey + "/from_45") return arrayOf(
				"$baseKey/from_90_to_from_45"
			)
			else if (next == baseKey + "/90") return arrayOf(
				"$baseKey/from_90_to_0",
				baseKey + "/0_to_90"
			)
		} else if (cur == baseKey + "/90_to_flip_45") {
			if (next == baseKey + "/0") return arrayOf("$baseKey/45_to_0")
		} else if (cur == baseKey + "/from_90_to_flip_from_45") {
			if (next == baseKey + "/0") return arrayOf("$baseKey/from_45_to_0")
		}

		return super.resolveTransition(cur, next)
	}

	override fun runTransitionAnimations(
		fromAnim: String,
		toAnim: String,
		canInterrupt: Boolean,
		minDurationClamp: Float,
		completeCallback: (Boolean) -> Unit
	): SpineTrackEntry? {
		val currCurrent = spineObject.getState().getCurrent(0)
		val currAnim = if (currCurrent != null) currCurrent.getAnimationName() else null
		// autoAdjust is true unless track 0 plays a base walk clip; with no current clip, or while
		// not ready (empty list), it is always true.
		val autoAdjust = !getWalkAnims().contains(currAnim)
		return super.playTransition(fromAnim, toAnim, canInterrupt, autoAdjust, minDurationClamp, completeCallback)

	}

	/**
	 * Rules are checked in order and the first match sets the fade; an interrupted hand swap
	 * always gets 0.
	 */
	override fun getTransitionDuration(sourceName: String, targetName: String): Float {
		if (interrupted) return 0f

		val src = sourceName
		val tar = targetName
		// A hand track fading to or from an empty name, where either name holds hand_carry, snaps
		// with 0.
		if ((src.startsWith("tracks/hand/") || tar.startsWith("tracks/hand/")) && (src.isEmpty() || tar.isEmpty()) && (src + tar).contains(
				"hand_carry"
			)
		) return 0f

		// Bridges under rotation_walk/ with "_to_" fade for 0.1.
		if ((src.startsWith("rotation_walk/") && src.contains("_to_")) || (tar.startsWith("rotation_walk/") && tar.contains(
				"_to_"
			))
		) return 0.1f

		// Leaving rotation/0 for anything outside rotation/ fades for 0.3.
		if (src == "rotation/0" && !tar.startsWith("rotation/")) {
			return 0.3f
		}

		if (tar.startsWith("home_in/")) {
			return 0.3f
		}

		// While not ready, any clip ending in an angle suffix cuts with 0.
		if (!human.isReady()) {

			val anims = listOf("/0", "/45", "/90", "/from_45", "/from_90")
			for (anim in anims) {
				if (src.endsWith(anim) || tar.endsWith(anim)) {
					return 0f
				}
			}

		}

		// Moving a carry from one hand to the other snaps instead of blending.
		if (src.contains("/hand_carry_right") && tar.contains("/hand_carry_left") || src.contains("/hand_carry_left") && tar.contains("/hand_carry_right")) {
			return 0f
		}

		if (tar.contains("/hand_carry") || tar.contains("/hand_lowered")) {
			return 0.3f
		}

		// Any home_out target starts with no fade.
		if (tar.contains("home_out/") || tar == "home_out") {
			return 0f
		}

		// Head clips use the human's own fade time.
		if (tar.endsWith("/head") || tar.endsWith("/head_left") || tar.endsWith("/head_right")) return human.getFadeTime()

		val headFrontAnims = HomeInAnimations.fadeAnims
		if (headFrontAnims.contains(tar)) {
			// The fourth fade clip is the one exception that cuts with 0.
			if (tar == headFrontAnims[3]) {
				return 0f
			}
			return human.getFadeTime()
		}

		// Any walk clip, as source or target, cuts with 0, after all the rules above.
		val walkRunAnims = HeadTurnActor.walkAnimsAll
		if (walkRunAnims.contains(src) || walkRunAnims.contains(tar)) {
			return 0f
		}

		return super.getTransitionDuration(src, tar)
	}


	/**
	 * direction is flipped before any clip is chosen, so the rotation and callbacks see the new
	 * facing. If no rotation exists either way, a plain 90/from_90 transition is used. If one
	 * exists only for the other direction, the rotAnim that was just played is reused.
	 */
	private fun playRotationThen(
		nextAnim: String,
		forward: Boolean,
		rotAnim: String,
		onDone: () -> Unit
	) {
		// The new direction is set before the clip is looked up, so getRotationAnim and onDone see
		// the flipped facing.
		direction = DirectionUtil.flip(direction)

		var anim90 = getRotationAnim(nextAnim, forward)
		if (anim90 == null) {
			if (getRotationAnim(nextAnim, !forward) == null) {
				val entry = runTransitionAnimations(
					if (forward) spine.resolveAnimationName("90") else spine.resolveAnimationName("from_90"),
					nextAnim,
					true
				)
				if (entry != null) {
					entry.runOnComplete { callOnComplete(onDone) }
				} else {
					onDone.invoke()
				}
				return
			}
			anim90 = rotAnim
		}

		// A null entry calls onDone at once, so the chain goes on even when the clip cannot play.
		val entry = activityMixer.playAnimation(0, AnimationParams(anim90, false, false, true))
		if (entry == null) {
			onDone.invoke()
		} else {
			entry.runOnComplete { callOnFinish(onDone) }
		}
	}

	/**
	 * Plays rotAnim on track 0 at timeScale * baseSpeed, then playRotationThen flips direction and
	 * plays the follow-up. If the mixer returns null, onDone runs at once and no flip happens.
	 */
	fun playRotationAnim(
		rotAnim: String,
		nextAnim: String,
		forward: Boolean,
		onDone: () -> Unit
	) {
		val entry = activityMixer.playAnimation(0, AnimationParams(rotAnim, false, false))
		if (entry == null) {
			onDone.invoke()
			return
		}

		entry.setTimeScale(timeScale * baseSpeed)
		entry.runOnComplete { playRotationThen(nextAnim, forward, rotAnim, onDone) }
	}

	/**
	 * Like callOnComplete, this only invokes onDone.
	 */
	private fun callOnFinish(onDone: () -> Unit) {
		onDone.invoke()
	}

	private fun callOnComplete(onDone: () -> Unit) {
		onDone.invoke()
	}

	/**
	 * The event is ignored; the actor is simply hidden.
	 */
	private fun hideActor(event: ActivityEvent) {
		actor.setVisible(false)
	}

	/**
	 * Order matters: the actor is hidden, the door is awaited, Spawn stops it, and HomeOut makes
	 * it visible again. The default slot here is 2, while HomeOut's own default is 0.
	 */
	protected fun addHomeOutSpawn(spawnSlot: Int = 2) {
		addCallback { hideActor(it) }
		addCommand(WaitDoorCommand())
		addCommand(Spawn())
		addCommand(HomeOut(spawnSlot))
	}

	// Pushes actors at the same depth apart along X when they are closer than 40 units
	protected fun separateActors(d: Float) {
		val exists = spawnedActors

		val ss0 = 1f

		for (otherActor in exists) {

			// Only actors within 1 unit of depth count as the same depth.
			if (abs(actor.worldZ - otherActor.worldZ) > ss0) continue

			val x1 = otherActor.worldX
			val x0 = actor.worldX

			// dLen becomes the overlap, 40 minus the gap; gaps of 40 or more give no push, and a
			// gap of exactly 0 has sign 0 and no push either.
			val dx = x1 - x0
			var dLen = abs(dx)
			val d00 = 40f
			dLen = d00 - dLen

			if (dLen > 1e-6f) {
				val pdx = sign(dx)
				val prcnt1 = 0.5f

				// Example: d = 2 gives 1 - e^-1 ≈ 0.632. A gap of 10 gives an overlap of 30, so
				// each actor moves about 9.48 away and the gap grows to about 28.96. d = 0 moves
				// nothing.
				val prcnt = 1f - exp((-d * 0.5f).toDouble()).toFloat()
				val do8 = prcnt * pdx * dLen * prcnt1

				actor.worldX = actor.worldX - do8
				otherActor.worldX = otherActor.worldX + do8
			}
		}
	}

	/**
	 * Only these fixed walk/ bridge names are affected, whatever the base animation; speed factor
	 * 1.2 with scale 0.5 gives 0.6.
	 */
	override fun getAnimationSpeedFor(trackIndex: Int, animName: String): Float {
		val list = listOf(
			"walk/0_to_45", "walk/45_to_0",
			"walk/45_to_90", "walk/90_to_45", "walk/0_to_from_45", "walk/from_45_to_0",
			"walk/from_45_to_from_90", "walk/from_90_to_from_45"
		)
		return if (list.contains(animName)) spine.speedFactor * walkSpeedScale else super.getAnimationSpeedFor(
			trackIndex,
			animName
		)
	}

	/**
	 * Empty while the human is not ready, which makes runTransitionAnimations always auto-adjust.
	 */
	fun getWalkAnims(): List<String> {
		return if (human.isReady()) HeadTurnActor.baseWalkAnims else emptyList()
	}

	/**
	 * Recurses through parent ScriptHuman scripts, so a clip plays only if every level allows it.
	 */
	fun canPlayAnim(animName: String): Boolean {
		(parent as? ScriptHuman)?.let {
			if (!it.canPlayAnim(animName)) return false
		}
		return isPlainWalkAnim(animName)
	}

	fun playWalkTransition(forward: Boolean, nextAnim: String, lambda: () -> Unit) {
		human.flipAndRun(forward, nextAnim, lambda)
	}

	/**
	 * Buckets the track's angle: 60 and above gives idle/90, 35 gives idle/45, -30 gives
	 * idle/from_45, below -60 gives idle/from_90. No current track gives idle/0.
	 */
	fun getIdleAnimName(): String {
		val track = spineObject.getState().getCurrent(0)
		if (track == null) return "idle" + "/" + "0"

		val a = human.getAngleByTrack(track)
		return if (a >= 60) "idle" + "/" + "90"
		else if (a >= 20) "idle" + "/" + "45"
		else if (a >= -20) "idle" + "/" + "0"
		else if (a >= -60) "idle" + "/" + "from_45"
		else "idle" + "/" + "from_90"
	}

	/**
	 * The walk starts right after the base start.
	 */
	override fun doStart() {
		super.doStart()
		startWalk()
	}

	/**
	 * Walk clips map to rotation/0 going forward or rotation/from_0 going back. 45 going forward,
	 * or from_45 going back, use their own rotation clip if the skeleton has it, else rotation/0,
	 * but only while ready. Anything else gives null, which playRotationThen treats as no
	 * rotation.
	 */
	open fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
		if (walkRunAnimations.contains(walkAnim)) {
			val animNamePostfix = "/"
			if (forward) return "rotation" + animNamePostfix + "0"
			else return "rotation" + animNamePostfix + "from_0"
		}

		if (walkAnim == spine.resolveAnimationName("45")) {
			if (forward && human.isReady()) {
				if (spineObject.getState()
						.hasAnimation("rotation" + "/" + "45")
				) return "rotation" + "/" + "45"
				else return "rotation" + "/" + "0"
			}

		} else if (walkAnim == spine.resolveAnimationName("from_45")) {
			if (!forward && human.isReady()) {
				if (spineObject
						.getState()
						.hasAnimation("rotation" + "/" + "from_45")
				) return "rotation" + "/" + "from_45"
				else return "rotation" + "/" + "0"
			}
		}

		return null
	}

	/**
	 * Super's answer, or not being ready, returns unchanged; only a null from super reaches the
	 * extra cases.
	 */
	override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
		var anims = super.getTransitionAnimations(cur, next)
		if (!human.isReady() || anims != null) return anims

		val walkAnimsAll = walkRunAnimations
		if (walkAnimsAll.contains(cur)) {
			if (next == spine.resolveAnimationName("90")) return arrayOf(spine.resolveAnimationName("0_to_90"))
			else if (next == spine.resolveAnimationName("from_90")) return arrayOf(spine.resolveAnimationName("0_to_from_90"))
		} else if (cur == spine.resolveAnimationName("45")) {
			// Same angle to same angle plays a flip bridge, for example 45 to 45 gives
			// 45_to_flip_45.
			if (next == spine.resolveAnimationName("45")) return arrayOf(spine.resolveAnimationName("45_to_flip_45"))
		} else if (cur == spine.resolveAnimationName("from_45")) {
			if (next == spine.resolveAnimationName("from_45")) return arrayOf(spine.resolveAnimationName("from_45_to_flip_from_45"))
		} else if (cur == spine.resolveAnimationName("90")) {
			if (next == spine.resolveAnimationName("45")) return arrayOf(spine.resolveAnimationName("90_to_flip_45"))
			else if (next == spine.resolveAnimationName("from_45")) return arrayOf(spine.resolveAnimationName("90_to_0"))
		} else if (cur == spine.resolveAnimationName("from_90")) {
			if (next == spine.resolveAnimationName("45")) return arrayOf(spine.resolveAnimationName("from_90_to_0"))
			else if (next == spine.resolveAnimationName("from_45")) return arrayOf(spine.resolveAnimationName("from_90_to_flip_from_45"))
		}

		return anims
	}

	/**
	 * A random delay between 1 and 2, whatever headAnim is.
	 */
	open fun randomHeadDelay(headAnim: String): Float {
		return MathUtils.randomFloat(1f, 2f)
	}

	/**
	 * Example: "walk/45" gives "tracks/hand/45/"; names not listed give null.
	 */
	fun getHandTrackPrefix(baseAnim: String): String? {
		if (baseAnim == "home_in/direct") return "tracks/hand/home_in_direct/"
		else if (baseAnim == "home_in/scene") return "tracks/hand/home_in_scene/"
		else if (baseAnim == "rotation/0") return "tracks/hand/rotation/"
		else if (baseAnim == "rotation/from_45") return "tracks/hand/rotation_from_45/"
		else if (baseAnim == "rotation/45") return "tracks/hand/rotation_45/"
		else if (baseAnim.startsWith("walk/")) return "tracks/hand/" + baseAnim.substringAfter(
			"walk/"
		) + "/" else return null
	}

	open fun getHandSlotPair(i: Int): Pair<String, String> {
		return human.getAnimRange(i)
	}

	/**
	 * An empty slot gives "". Attach state 0 carries in the named hand; state 2 carries only in
	 * slot 0, so slot 1 gets ""; other states use lowered hands. Rotation clips use suffixRot,
	 * where state 0 adds the left_to_right or right_to_left form.
	 */
	open fun getHandAnimName(baseAnim: String, slotIndex: Int): String {
		if (!human.getSlotFilled()[slotIndex]) return ""

		var suffix: String
		when (human.getAttachState()) {
			0 -> suffix = if (slotIndex == 0) "hand_carry_left" else "hand_carry_right"

			2 -> suffix = if (slotIndex == 0) "hand_carry" else ""
			else -> suffix = if (slotIndex == 0) "hand_lowered_left" else "hand_lowered_right"
		}

		var suffixRot: String
		when (human.getAttachState()) {
			0 -> suffixRot = if (slotIndex == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
			2 -> suffixRot = if (slotIndex == 0) "hand_carry" else ""
			else -> suffixRot = if (slotIndex == 0) "hand_lowered_left" else "hand_lowered_right"
		}

		if (suffix.isEmpty() && suffixRot.isEmpty()) {
			return ""
		}

		// Example: state 0, slot 1 and "walk/90" fall through to the prefix and give
		// "tracks/hand/90/hand_carry_right". carryAnims[1] always gives the right-hand carry,
		// whatever the slot.
		return if (baseAnim == "bench/bench_sit") "tracks/hand/0/" + suffix
		else if (baseAnim == "home_in/default") "tracks/hand/home_in/" + suffix
		else if (baseAnim == "home_out/default") "tracks/hand/home_out/" + suffix
		else if (baseAnim == "home_in/scene") "tracks/hand/home_in_scene/" + suffix
		else if (baseAnim == "home_in/direct" || baseAnim == "home_in") "tracks/hand/home_in_direct/" + suffix
		else if (baseAnim == HomeInAnimations.sitAnims[0]
			|| baseAnim == HomeInAnimations.sitAnims[1]
			|| baseAnim == HomeInAnimations.sitAnims[2]) "tracks/hand/0/" + suffix
		else if (baseAnim == HomeOutAnimations.carryAnims[1]) "tracks/hand/home_out/hand_carry_right"
		else if (baseAnim == "rotation/0") "tracks/hand/rotation/" + suffixRot
		else if (baseAnim == "rotation/45") "tracks/hand/rotation_45/" + suffixRot
		else if (baseAnim == "rotation/from_45") "tracks/hand/rotation_from_45/" + suffixRot
		else getHandTrackPrefix(baseAnim).let { return if (it == null) "" else "" + it + suffix }
	}

	/**
	 * Picks the _left or _right variant of the prefix from the walk step, then lets
	 * ZTransitionCommand run it.
	 */
	inner class ZTransitionLeftRight(private val animNamePrefix: String, private val boneName: String, private val flip: Boolean = false) : ZTransitionCommand(animNamePrefix, boneName, flip) {

		override fun describe(): String {
			return "ZTransitionLeftRight($animNamePrefix, bone=$boneName, flip=$flip)"
		}

		override fun execute() {
			val walkStep = scene.spine.stepIndex

			if (scene.debug || scene.spine.verbose) {
				debugLog("=== " + scene.actor.name + " current walk state: " + DirectionUtil.toName(walkStep))
			}

			// Step 1 picks _left; any other step picks _right.
			val animName = if (walkStep == 1) animNamePrefix + "_left" else animNamePrefix + "_right"
			setAnimName(animName)

			super.execute()
		}

	}

	/** Rounds of the scene left before it ends; -1 while it goes on for as long as it likes. */
	private var roundsLeft = -1

	/** The scene plays [count] rounds (its command queue running empty) and then ends. */
	fun setRepeatCount(count: Int) {
		roundsLeft = count
	}

	/**
	 * At 0 the script advances instead of entering. A positive count drops by one per entry, so
	 * setRepeatCount(2) enters twice and then advances. At -1 it never counts down.
	 */
	override fun notifyEnter() {
		if (roundsLeft == 0) {
			advanceScript()
			return
		}
		if (roundsLeft > 0) roundsLeft--
		super.notifyEnter()
	}
	/** Turns the actor to [toDirection] ([Turn]). */
	fun RotateCommand(toDirection: Int): ScriptCommand = Turn(toDirection)

	/** The actor the script runs ([spine]), as the scenes name it. */
	val character: SpineActor
		get() = spine

	/** The idle pose the actor stands in, as it faces now ([getIdleAnimName]). */
	val headAnim: String
		get() = getIdleAnimName()
}
