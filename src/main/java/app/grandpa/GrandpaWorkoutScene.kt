/*
 * Builds a grandpa character's exercise routine as a queue of script commands, chosen by `variant`
 * and `mode`. `onStart` installs a speed callback for the wheel clips. It then queues the autumn
 * pair or one of three routines and advances the script. `OffsetCalculator`, created lazily as
 * `linkedScript`, picks the node id, offsets and direction. The wheel and moonwalk commands play
 * clips on mixer track 0 directly. The two moonwalk commands share `basePosition` and
 * `trackMoonwalk`, so the left one depends on values the right one stored when it executed.
 */
package app.grandpa

import actor.command.PlayAnimationAction
import actor.command.ScriptCommand
import app.commands.ScriptHuman
import app.grandpa.model.GrandpaController as WalkBehavior
import geom.Vec2
import kotlin.random.Random
import landscape.spine.SpineActor.InertiaMode
import nav.Diagnostics
import nav.DirectionUtil
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.BaseTarget
import village.ScriptTarget

/**
 * `mode` 0 queues the four-exercise sequence, 1 the seven-activity random workout and 2 the lotos
 * forms. Other values queue nothing but still advance the script. `variant` "autumn" takes
 * precedence over `mode`.
 */
class GrandpaWorkoutScene(val mode: Int) : BaseScene("grandpa_workout") {
	var variant: String? = null
	private var basePosition = Vec2()

	/**
	 * Returns false for the seven lotos clips and defers to the base class for every other
	 * animation.
	 */
	override fun isPlainWalkAnim(baseAnim: String): Boolean {
		if (listOf("fitness/lotos_face_finish", "fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish", "fitness/lotos_face_start", "fitness/lotos_face_idle", "fitness/lotos_face_idle_levetation").contains(baseAnim)) {
			return false
		} else {
			return super.isPlainWalkAnim(baseAnim)
		}
	}

	/**
	 * The first read creates `stateMachine`, which runs `OffsetCalculator`'s init, so `variant`
	 * and `mode` must already be final by then.
	 */
	override val linkedScript: ScriptTarget? get() {
		return this.stateMachine
	}

	override fun onResetState() {
		// Autumn always uses "naked_flowers". Otherwise the headwear decides, and NAKED picks a
		// random entry from `BaseScene.nakedAnims` on every reset.
		val darkerP: String
		if (variant == "autumn") {
			darkerP = "naked_flowers"
		} else {
			when (walkBehavior.getHeadwear()) {
				WalkBehavior.Headwear.NAKED -> darkerP = BaseScene.nakedAnims.random()
				WalkBehavior.Headwear.HEADBAND -> darkerP = "sport"
				WalkBehavior.Headwear.WINTER_HAT -> darkerP = "sport2"
			}
		}
		grandpa.setSkinName(darkerP)
	}

	override fun getRotationAnim(walkAnim: String, runAnim: Boolean): String? {
		// Every clip listed in `workoutAnimations` gets "rotation/0" as its rotation animation.
		if (workoutAnimations.contains(walkAnim)) {
			return "rotation/0"
		} else {
			return super.getRotationAnim(walkAnim, runAnim)
		}
	}

	override fun onStart() {
		// Movement speed while the wheel animations play; NaN for all other animations
		spine.setValueCallback { animationName, t ->
			var value = Float.NaN
			when (animationName) {
				"fitness/wheel/wheel_start" -> {
					value = 0.5f * spine.walkSpeed
				}
				"fitness/wheel/wheel_idle" -> {
					value = 2.0f * spine.walkSpeed
				}
				"fitness/wheel/wheel_finish" -> {
					// With a walk speed of 10, start gives 5 and idle gives 20. Finish gives 20
					// while t is below 0.6 and 0 afterwards.
					if (t < 0.6f) {
						value = 2.0f * spine.walkSpeed
					} else {
						value = 0.0f
					}
				}
			}
			value
		}
		if (variant == "autumn") {
			this.queueAutumnAnimations()
		} else {
			when (mode) {
				0 -> this.queueWorkoutSequence()
				1 -> this.queueRandomWorkout()
				2 -> this.queueLotosSequence()
			}
			this.advanceScript()
		}
	}

	private fun queueAutumnAnimations() {
		this.addCommand(WheelAnimation(0))
		this.addCommand(PlayAnimationAction("fitness/slopes"))
	}

	private fun queueWorkoutSequence() {
		// Each of the four exercises appears exactly once, in shuffled order, and each is preceded
		// by a turn to a random direction.
		val workoutSequence = (0..3).shuffled()
		var addSweat = false

		for (i in workoutSequence) {
			when (i) {
				0 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/workout_1"))
				}
				1 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/workout_2"))
				}
				2 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/workout_3"))
				}
				3 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/workout_4"))
				}
			}
			// Sweat may follow any exercise except the first one
			if (addSweat && random.nextFloat() > 0.4f) {
				// nextFloat() > 0.4 holds about 60% of the time. With four exercises there are at
				// most three sweat clips, after the second, third and fourth.
				this.addCommand(PlayAnimationAction("mini_scene/sweat"))
			}
			addSweat = true
		}
		this.addCommand(PlayAnimationAction("fitness/breath_after_workout", true))
	}

	private fun queueRandomWorkout() {
		// This generator is seeded from Diagnostics.randomSeed and is separate from random,
		// which drives turns and offsets.
		val random = Random(Diagnostics.randomSeed())
		// Each of the seven activities appears exactly once. The shuffle uses the default
		// generator, while rep counts and sweat draws come from the seeded local `random`.
		val actions = (0..6).shuffled()
		var addSweat = false

		for (i in actions) {
			when (i) {
				0 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/press_start"))
					// The upper bound of nextInt is exclusive, so the press repeats 3 to 6 times.
					val reps = random.nextInt(3, 7)
					for (j in 0..<reps) {
						this.addCommand(PlayAnimationAction("fitness/press_anmation", true))
					}
					this.addCommand(PlayAnimationAction("fitness/press_finish", true))
				}
				1 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/workout_plank_start"))
					// Gives 2 to 5 plank idles.
					val reps = random.nextInt(2, 6)
					for (j in 0..<reps) {
						this.addCommand(PlayAnimationAction("fitness/workout_plank_idle", true))
					}
					this.addCommand(PlayAnimationAction("fitness/workout_plank_finish", true))
				}
				2 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/slopes"))
				}
				3 -> {
					// Gives either 1 or 2 idle loops, and both wheel passes use the same count.
					val wheelSteps = random.nextInt(1, 3)
					// The inertia callbacks bracket both turns and both wheel passes, because
					// commands run in queue order. `WheelAnimation` also switches inertia on
					// itself, but only this final callback turns it off again.
					this.addCallback { actorConfig.setDirectionMode(InertiaMode.INERTIA) }
					this.addCommand(Turn(2))
					this.addCommand(WheelAnimation(wheelSteps))
					this.addCommand(Turn(1))
					this.addCommand(WheelAnimation(wheelSteps))
					this.addCallback { actorConfig.setDirectionMode(InertiaMode.NO_INERTIA) }
				}
				4 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/sit_up1"))
				}
				5 -> {
					// The right moonwalk must come before the left one, since the left one returns
					// to the `basePosition` the right one captured.
					this.addCommand(Turn(1))
					this.addCommand(MoonwalkRightAnimation())
					this.addCommand(MoonwalkLeftAnimation())
				}
				6 -> {
					this.addCommand(Turn(DirectionUtil.randomDirection()))
					this.addCommand(PlayAnimationAction("fitness/headstand"))
				}
			}
			// Unlike `queueWorkoutSequence`, this sweat draw uses the seeded local generator.
			if (addSweat && random.nextFloat() > 0.4f) {
				this.addCommand(PlayAnimationAction("mini_scene/sweat"))
			}
			addSweat = true
		}
		this.addCommand(PlayAnimationAction("fitness/breath_after_workout", true))
	}

	private fun queueLotosSequence() {
		val random = Random(Diagnostics.randomSeed())
		// `take(2)` keeps both entries, so both lotos forms play once in random order.
		val lotosOptions = (0..1).shuffled()
		for (i in lotosOptions.take(2)) {
			when (i) {
				0 -> {
					this.addCommand(PlayAnimationAction("fitness/lotos_position_start"))
					// Gives 4 or 5 idles.
					val reps = random.nextInt(4, 6)

					for (j in 0..<reps) {
						this.addCommand(PlayAnimationAction("fitness/lotos_position_idle", true))
					}
					this.addCommand(PlayAnimationAction("fitness/lotos_position_finish", true))
				}
				1 -> {
					this.addCommand(PlayAnimationAction("fitness/lotos_face_start"))
					val reps = random.nextInt(4, 6)
					for (j in 0..<reps) {
						this.addCommand(PlayAnimationAction("fitness/lotos_face_idle", true))
					}
					// 8 of the 10 possible values choose levitation. Either way, one more
					// idle-type clip follows the `reps` idles.
					if (random.nextInt(10) < 8) {
						this.addCommand(PlayAnimationAction("fitness/lotos_face_idle_levetation", true))
					} else {
						this.addCommand(PlayAnimationAction("fitness/lotos_face_idle", true))
					}
					this.addCommand(PlayAnimationAction("fitness/lotos_face_finish", true))
				}
			}
		}
	}

	/**
	 * Sets the target node, offsets and direction once, when first created. Autumn gets node 0
	 * with `zOffset` equal to a quarter of the second-component difference between nav points 0
	 * and 2. Mode 2 gets node 8 half the time. Every other case gets node 9 half the time,
	 * otherwise node 0 with a scaled offset.
	 */
	private inner class OffsetCalculator : BaseTarget() {
		override fun buildScript(): ActivityEvent {
			return this@GrandpaWorkoutScene
		}

		init {
			var offsetX = 0
			// The coin flip only happens when `mode` is 2, because && short-circuits.
			val needsOffset: Boolean = mode == 2 && random.nextInt(2) == 0
			if (variant == "autumn") {
				zOffset = ((nav.getPoint(0).getPosition().getData()[1] - nav.getPoint(2).getPosition().getData()[1]) * 0.25f)
			} else if (!needsOffset) {
				if (random.nextInt(2) == 0) {
					offsetX = 9
				} else {
					// Random spot between nav points 0 and 2
					val offset: Float = 0.3f * random.nextFloat() + 0.2f
					val dest = nav.getPoint(0).getPosition().minus(nav.getPoint(2).getPosition()).times(offset)
					xOffset = (dest.getData()[0])
					zOffset = (dest.getData()[1])
				}
			} else {
				offsetX = 8
			}
			nodeId = (offsetX)
			// Every branch sets direction 1.
			direction = 1
		}
	}

	private val stateMachine by lazy { this.OffsetCalculator() }

	/**
	 * Only the magnitude of `steps` counts. With 0, the range 1..0 is empty, so only the start and
	 * finish clips play, as in the autumn queue.
	 */
	private inner class WheelAnimation(private val steps: Int) : ScriptCommand() {
		private val name: String = "wheel(" + steps + ")"
		override fun describe(): String {
			return name
		}

		override fun update(timeDelta: Float) {
			// Polls track 0, where `execute` queued the whole wheel chain.
			this.updateWaitTrack(0, timeDelta)
		}

		override fun execute() {
			actorConfig.setDirectionMode(InertiaMode.INERTIA)
			// Copies the components of Vec2(0.0f) into indices 0 and 2 of the direction and leaves
			// index 1 untouched.
			actorConfig.direction.getData()[0] = Vec2(0.0f).getData()[0]
			actorConfig.direction.getData()[2] = Vec2(0.0f).getData()[1]
			activityMixer.play(0, "fitness/wheel/wheel_start", false)
			val absSteps = Math.abs(steps)

			for (i in 1..absSteps) {
				activityMixer.play(0, "fitness/wheel/wheel_idle", false, true)
			}
			activityMixer.play(0, "fitness/wheel/wheel_finish", false, true)
		}
	}

	/**
	 * Assigned in each moonwalk command's `execute` and read every frame by its `update`. Reading
	 * it before any moonwalk executes throws.
	 */
	private lateinit var trackMoonwalk: SpineTrackEntry

	private inner class MoonwalkRightAnimation() : ScriptCommand() {
		private val name: String = "moonwalkR"
		override fun describe(): String {
			return name
		}

		override fun update(timeDelta: Float) {
			val targetPos = basePosition.plus(Vec2(70.0f, 0.0f))
			val track = trackMoonwalk
			// Progress of the moonwalk track, clamped to 0..1
			val t = Math.min(Math.max(track.getTrackTime() / (track.getTrackTime() + track.getTrackRemainingTime()), 0.0f), 1.0f)
			actor.worldX = basePosition.getData()[0] + (targetPos.getData()[0] - basePosition.getData()[0]) * t
		}

		override fun execute() {
			// Captures the start point that the left moonwalk later walks back to.
			basePosition = worldPosition
			// checkNotNull throws if the mixer returns no track, because update reads
			// trackMoonwalk every frame.
			trackMoonwalk = checkNotNull(activityMixer.play(0, "fitness/moon_walk", false))
			val rotTrack = activityMixer.play(0, "rotation/0", false, true)
			if (rotTrack != null) {
				// Finishing is tied to the queued rotation clip's completion, which also sets
				// direction 2 for the following left moonwalk.
				rotTrack.runOnComplete { direction = 2; this.finish() }
			}
			actorConfig.direction.getData()[0] = Vec2(0.0f).getData()[0]
			actorConfig.direction.getData()[2] = Vec2(0.0f).getData()[1]
		}
	}

	private inner class MoonwalkLeftAnimation() : ScriptCommand() {
		private val name: String = "moonwalkL"
		override fun describe(): String {
			return name
		}

		override fun update(timeDelta: Float) {
			val startPos = basePosition.plus(Vec2(70.0f, 0.0f))
			val track = trackMoonwalk
			val t = Math.min(Math.max(track.getTrackTime() / (track.getTrackTime() + track.getTrackRemainingTime()), 0.0f), 1.0f)
			// Interpolates from base+70 back to base, so t = 0.5 puts the actor at base+35.
			actor.worldX = startPos.getData()[0] + (basePosition.getData()[0] - startPos.getData()[0]) * t
		}

		override fun execute() {
			trackMoonwalk = checkNotNull(activityMixer.play(0, "fitness/moon_walk", false, true))
			val rotTrack = activityMixer.play(0, "rotation/0", false, true)
			if (rotTrack != null) {
				// Restores direction 1 when the rotation clip completes and then finishes the
				// command.
				rotTrack.runOnComplete { direction = 1; this.finish() }
			}
		}
	}

	/**
	 * In this file, only `getRotationAnim` reads this list.
	 */
	private val workoutAnimations: Array<String> =
		arrayOf(
			"fitness/wheel/wheel_idle",
			"fitness/wheel/wheel_start",
			"fitness/wheel/wheel_finish",
			"fitness/lotos_face_finish",
			"mini_scene/sweat",
			"fitness/headstand",
			"fitness/workout_1",
			"fitness/workout_2",
			"fitness/workout_3",
			"fitness/workout_4",
			"fitness/press_finish",
			"fitness/workout_plank_finish",
			"fitness/slopes",
			"fitness/sit_up1",
			"fitness/moon_walk",
			"fitness/press_start",
			"fitness/workout_plank_start",
			"fitness/breath_after_workout",
			"fitness/lotos_position_start",
			"fitness/lotos_position_idle",
			"fitness/lotos_position_finish",
			"fitness/lotos_face_start",
			"fitness/lotos_face_idle",
			"fitness/lotos_face_idle_levetation"
		)

	companion object
}
