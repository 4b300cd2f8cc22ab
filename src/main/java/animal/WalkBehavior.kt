/*
 * Drives an Animal through village scenes by queuing walk, run, go and exit commands and
 * scheduling level changes. Entry puts the animal just off the viewport, and turnToDirection waits
 * travelTimeMs before switching level and side. walkToTarget and the bench routines build routes
 * from walk extents, level scales and line intersections. TurnActivity plays a turn clip and flips
 * direction when it ends, and ExitOffscreenAction routes the animal out of view.
 */
package animal

import village.ScriptSpineActor
import village.ActivityResult
import village.ScriptTarget
import village.map.VillageLevel
import village.map.BenchLevel
import app.level.Level.LevelId
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.GoCommand
import actor.command.ExitCommand
import geom.Vec2
import geom.Vec3
import nav.DirectionUtil
import logging.Logger
import landscape.spine.AnimationParams
import math.LineUtil
import kotlin.math.abs
import kotlin.random.Random

abstract class WalkBehavior(id: String) : ScriptSpineActor(id) {
	/**
	 * Throws IllegalStateException for animals that don't override createPose, since poseActivity
	 * calls it at once.
	 */
	fun playPose(pose: CatPose) {
		addCommand(animal.poseActivity(pose))
	}

	protected fun attachScript(script: ScriptSpineActor) {
		animal.setCurrentScript(script)
		add(script) { animal.setCurrentScript(null) }
	}

	/**
	 * A direction of 0 counts as unset and becomes 1 or 2 at random; x is then placed off the
	 * viewport on the side given by the opposite direction.
	 */
	fun prepareEntry() {
		animal.activateSpine()
		if (animal.levelId == LevelId.undefined) {
			animal.levelId = spineConfig.firstLevel.levelId2
		}

		if (animal.direction == 0) {
			animal.direction = if (Random.nextBoolean()) 1 else 2
		}

		animal.worldX = animal.getOffViewportWorldX(DirectionUtil.opposite(animal.direction));
	}

	/**
	 * Example: facing 1 with nextDirection 1, the delay is travelTimeMs alone and direction
	 * becomes opposite(1); with nextDirection 2 it gains 30000 ms and becomes opposite(2).
	 * Direction is set before levelId, whose setter moves worldZ.
	 */
	fun turnToDirection(nextLevelId: LevelId, nextDirection: Int, callback: (() -> Unit)? = null) {
		var delayMs = animal.travelTimeMs(nextLevelId)
		val currentDirection = animal.direction
		var directionToSet = DirectionUtil.opposite(currentDirection)
		if (nextDirection != currentDirection) {
			delayMs += 30000
			directionToSet = DirectionUtil.opposite(nextDirection)
		}


		// Copied into a val so the callback uses the direction chosen now.
		val targetDirection = directionToSet
		addCallbackAfter(delayMs) {
			animal.direction = targetDirection
			animal.levelId = nextLevelId

			// re-enter from the side the animal is walking away from
			animal.worldX = animal.getOffViewportWorldX(DirectionUtil.opposite(targetDirection));
			if (callback != null) callback()
		}
	}

	/**
	 * Passing the current direction adds no 30 s turn penalty.
	 */
	fun turnToLevel(nextLevelId: LevelId, callback: (() -> Unit)? = null) {
		turnToDirection(nextLevelId, animal.direction, callback)
	}

	/**
	 * The first level's scale serves as a depth and 1400 as a far depth. Nothing is queued unless
	 * the off-viewport x at that depth lies beyond dogBusX, 450 short of maxDistance. Otherwise
	 * the actor starts at the LineUtil intersection, or at the far off-viewport point with a go to
	 * exitBusX. It then runs to dogBusX and switches to walk.
	 */
	private fun runFromBench() {
		val bench = BenchLevel
		val dogBusX = bench.maxDistance - 450F
		val currentX = gameContext.arenaFlow.firstLevel.getScale()
		val exitBusX = bench.maxDistance
		val currentDirection = direction
		val exitDirection = DirectionUtil.opposite(currentDirection)
		val offViewportWorldX = spine.getOffViewportWorldX(exitDirection, currentX)
		if (!(offViewportWorldX > dogBusX)) {
			return
		}

		addCommand(SetModeCommand("run"))
		val offViewportWorldX1 = spine.getOffViewportWorldX(exitDirection, 1400F)
		if (offViewportWorldX1 < exitBusX) {
			val p = LineUtil.intersect(currentX, dogBusX, exitBusX, 1400F, offViewportWorldX, offViewportWorldX1)
				?: throw IllegalStateException("these lines must intersect")
			actor.worldX = p.first
			actor.worldZ = p.second
		} else {
			actor.worldX = spine.getOffViewportWorldX(exitDirection, 1400F)
			actor.worldZ = 1400F
			addCommand(GoCommand(Vec2(exitBusX, 1400F)))
		}

		addCommand(GoCommand(Vec2(dogBusX, currentX)))
		addCommand(SetModeCommand("walk"))
	}

	/**
	 * Tiles behind the actor along its direction are skipped. A matching vertical node range needs
	 * an adjacent level, else checkNotNull throws, and must pass isLevelAllowed. A later tile
	 * overwrites an earlier one, so each direction keeps one tile.
	 */
	private fun findTurnTargets(): MutableMap<Int, ScriptTarget> {
        val result = mutableMapOf<Int, ScriptTarget>()
        villageLevel.tiles.forEach { tile ->
            if ((ScriptTarget.resolveX(this, tile) - actor.worldX) * DirectionUtil.sign(actor.direction) < 0) {
                return@forEach
            }
            tile.nodeRanges.forEach l2@{ nr ->
                val vDirection = nr.nodeId
                if (!DirectionUtil.isVertical(vDirection) || !nr.matches(animal.direction)) {
                    return@l2
                }

                val adjacentLevel = villageLevel.baseMap.getAdjacentLevelId(levelId, vDirection)
                checkNotNull(adjacentLevel) { "level not found, levelId=$levelId, vDirection=$vDirection" }

                if (!isLevelAllowed(levelId, adjacentLevel)) {
                    return@l2
                }
                result[vDirection] = tile
            }
        }

        return result
    }

	inner class TurnActivity(private val direction: Int) : ScriptCommand() {
		private val name = "turn(${DirectionUtil.toName(direction)})"
		private var turnInPlace = false

		private val animationName: String
			get() {
				// setTurnInPlace must come before execute, which builds the clip name from this.
				return if (turnInPlace) "turn_in_place" else "turn"
			}

		init {
			// Only 1 and 2 are accepted; require throws IllegalArgumentException otherwise.
			require(listOf(1, 2).contains(direction))
		}

		override fun describe(): String {
			return name;
		}

		override fun update(frameDuration: Float) {
			this@WalkBehavior.actorConfig.move(Vec3(0f), 4f, frameDuration)
			val trackEntry = this@WalkBehavior.spine.trackEntries[0];
			if (trackEntry == null) {
				Logger.error(IllegalStateException("Animation missing on track, actor.name=${this@WalkBehavior.actor.getName()}, animationName=$animationName"));
				finish();
				return
			}
			// On completion the direction flips and velocity is rebuilt along x only. Example:
			// animationSpeed 120, sign -1 and speed 60 give -2, which a walk base with speedFactor
			// 1.5 makes -3.
			if (trackEntry.isComplete()) {
				this@WalkBehavior.direction = DirectionUtil.opposite(this@WalkBehavior.direction)
				this@WalkBehavior.actorConfig.velocity.components()[0] = 0f
				this@WalkBehavior.actorConfig.velocity.components()[1] = 0f
				this@WalkBehavior.actorConfig.velocity.components()[2] = 0f
				val x = this@WalkBehavior.animationSpeed * DirectionUtil.sign(this@WalkBehavior.direction) / this@WalkBehavior.actorConfig.speed
				this@WalkBehavior.actorConfig.velocity.components()[0] = x
				if (this@WalkBehavior.spine.baseAnimation == "walk") {
					this@WalkBehavior.actorConfig.velocity.components()[0] *= this@WalkBehavior.spine.speedFactor
				}
				finish();
			}
		}

		/**
		 * Finishes at once if already facing the wanted side; if the clip is absent, startWalk
		 * runs and the name is rebuilt from the base animation read again.
		 */
		override fun execute() {
			this@WalkBehavior.actor.setVisible(true)
			if (direction == this@WalkBehavior.direction) {
				finish()
				return
			}
			var animName = "${this@WalkBehavior.spine.baseAnimation}/$animationName"
			if (!this@WalkBehavior.spineObject.state.hasAnimation(animName)) {
				this@WalkBehavior.startWalk()
				animName = "${this@WalkBehavior.spine.baseAnimation}/$animationName"
			}
			this@WalkBehavior.activityMixer.playAnimation(0, AnimationParams(animName, false));
		}

		fun setTurnInPlace(value: Boolean) {
			turnInPlace = value
		}
	}

	inner class ExitOffscreenAction : ScriptSpineActor("ExitOffscreen") {
		override fun resolveActivity(activityId: String): ActivityResult {
			return ActivityResult.PASS
		}

		/**
		 * When not fixed, the off-viewport target is computed when the callback runs, and the exit
		 * follows it. When fixed, only the bench with direction 2 takes walkOffscreen.
		 */
		override fun onStart() {
			if (!this@WalkBehavior.animal.fixed) {
				addCallback {
					val currentX = spine.getOffViewportWorldX(direction)
					insertCommand(GoCommand(Vec2(currentX, actor.worldZ)))
				}
				addCommand(ExitCommand())
			} else {
				if (direction == 2 && levelId === VillageLevel.LocationKind.BENCH) {
					walkOffscreen()
				} else {
					addCallback {
						val sign = DirectionUtil.sign(direction)
						val currentDirection = direction
						val walkRange = villageLevel.walkRange
						// Example: directionSign -1, edgeX 100 and offscreenX 40 give
						// -1*(40-100)=60>0, so it runs, and from worldX 300, -1*(100-300)=200>0
						// adds a go to the edge first.
						val edgeX: Float = if (currentDirection == 1) walkRange.minX() else walkRange.maxX()
						var offscreenX = spine.getOffViewportWorldX(direction)
						val worldX = actor.worldX
						val worldZ = actor.worldZ
						val directionSign: Float = sign.toFloat()
						// run only when the exit point lies beyond the walk range
						if (directionSign * (offscreenX - edgeX) > 0F) {
							if (directionSign * (edgeX - worldX) > 0F) {
								insertCommand(GoCommand(Vec2(edgeX, worldZ)))
							}
							insertCommand(SetModeCommand("run"))
						}
						addNextCallback {
							offscreenX = spine.getOffViewportWorldX(direction)
							insertCommand(GoCommand(Vec2(offscreenX, worldZ)))
						}
						insertCommand(ExitCommand())
					}
				}
			}
		}

		/**
		 * Walks to the extent for direction 2, then heads for a depth 300 beyond the level's
		 * scale, either to the LineUtil intersection or via exitBusX and the off-viewport x there.
		 */
		private fun walkOffscreen() {
			val m = villageLevel.getWalkExtent(2)
			val worldZ = actor.worldZ
			addCommand(SetModeCommand("walk"))
			addCommand(GoCommand(Vec2(m, worldZ)))
			val offViewportWorldX = spine.getOffViewportWorldX(direction, worldZ)
			val bench = BenchLevel
			val exitBusX = bench.maxDistance
			val exitZ = villageLevel.getScale() + 300F
			val offViewportWorldX1 = spine.getOffViewportWorldX(direction, exitZ)
			if (offViewportWorldX1 < exitBusX) {
				val p = LineUtil.intersect(worldZ, m, exitBusX, exitZ, offViewportWorldX, offViewportWorldX1)
					?: throw IllegalStateException("these lines must intersect")
				val floatValue = p.first
				val floatValue1 = p.second
				addCommand(GoCommand(Vec2(floatValue, floatValue1)))
			} else {
				addCommand(GoCommand(Vec2(exitBusX, exitZ)))
				addCommand(GoCommand(Vec2(spine.getOffViewportWorldX(direction, exitZ), exitZ)))
			}
			addCommand(ExitCommand())
		}

	}

	companion object
	protected fun getTargetX(): Float {
		return villageLevel.getWalkExtent(direction)
	}

	/**
	 * Example: sign 1, worldX 520, target 500 gives 20 > 0, so true; standing exactly on the
	 * target gives false.
	 */
	protected fun isPastTarget(): Boolean {
		return (animal.worldX - getTargetX()) * DirectionUtil.sign(direction) > 0
	}

	/**
	 * Null when no tile qualifies; otherwise each direction found is equally likely.
	 */
	fun findTurnTarget(): ScriptTarget? {
		val turnTargets = findTurnTargets()
		if (turnTargets.isEmpty()) return null
		val direction = turnTargets.keys.elementAt(Random.nextInt(turnTargets.size))
		return turnTargets.getValue(direction)
	}

	open fun isLevelAllowed(from: LevelId, to: LevelId): Boolean {
		return true;
	}


	fun walkToTarget() {
		if (levelId === VillageLevel.LocationKind.BENCH && direction == 1) {
			runFromBench();
			return;
		}

		// Example: an opposite extent of 1000 with sign 1 gives targetX 800.
		var targetX = ScriptTarget(villageLevel.getOppositeWalkExtent(direction), villageLevel.getScale()).x
		targetX -= 200F * DirectionUtil.sign(direction)
		val exitDirection = DirectionUtil.opposite(direction)
		actor.worldZ = villageLevel.getScale()

		animal.setScreenX(gameContext.offscreenScreenX(exitDirection) - DirectionUtil.sign(direction) * animal.getScreenWidth() / 2f)

		// already past the target
		if ((targetX - actor.worldX) * DirectionUtil.sign(direction) < 0) {
			return
		}

		// outside the walk range: run to the target first
		if (actor.worldX < villageLevel.walkRange.minX() || actor.worldX > villageLevel.walkRange.maxX()) {

			// too close for a run
			if ((targetX - actor.worldX) * DirectionUtil.sign(direction) < 100) {
				// Example: sign 1, targetX 500, worldX 450 is 50 short, so worldX moves back to
				// 400.
				actor.worldX = targetX - DirectionUtil.sign(direction) * 100
			}

			addCommand(SetModeCommand("run"))
			val command = GoCommand(Vec2(targetX, villageLevel.getScale()))
			command.setWaitCycle(true)
			command.setWalkAfterRun(true)
			addCommand(command)
		}

		// then keep walking a little further
		addCallback {
			insertCommand(SetModeCommand("walk"))
			// The extra 200 is measured from where the actor is when the callback runs.
			val command = GoCommand(Vec2(actor.worldX + 200F * DirectionUtil.sign(direction), actor.worldZ))
			command.setWaitCycle(true)
			insertCommand(command)
		}
	}

	/**
	 * Listing the transition clips lets Animal.computeTrackSpeed blend their speed.
	 */
	override val walkRunAnimations: Set<String> get() {
		return super.walkRunAnimations + setOf("run/walk_run", "run/run_walk")
	}

	/**
	 * E.g. "walk/turn_in_place" ends in "turn_in_place", which contains "turn", so it mixes in 0.
	 */
	override fun getTransitionDuration(track1Animation: String, track2Animation: String): Float {
		if (track1Animation.substringAfterLast("/").contains("turn")) {
			return 0f
		}

		if (track1Animation.startsWith("walk/transition/")) {
			return 0f
		}

		return super.getTransitionDuration(track1Animation, track2Animation)
	}

	override fun getTransitionAnimations(track1Animation: String, track2Animation: String): Array<String>? {
		// An angle of 0 always forces the turn clip. Example: 45 and 100 differ by 55, so no clip
		// is used; 45 and 180 differ by 135, so it is.
		val degree1 = animal.getAngleByAnimation(track1Animation)
		val degree2 = animal.getAngleByAnimation(track2Animation)

		// no transition required if both animations move in nearly the same direction
		if (degree1 != 0 && degree2 != 0 && abs(degree1 - degree2) < 90) return null

		return arrayOf("${spine.baseAnimation}/turn");
	}

	/**
	 * Walk to run inserts run/walk_run, and run to walk inserts run/run_walk; any other pair
	 * defers to the base.
	 */
	override fun resolveTransition(cur: String, next: String): Array<String>? {
		when (cur) {
			"walk/0", "walk/default" -> return when (next) {
				"run/default", "run/0" -> {
					arrayOf("run/walk_run")
				}
				else -> super.resolveTransition(cur, next)

			}

			"run/default", "run/0" -> return when (next) {
				"walk/0", "walk/default" -> {
					arrayOf("run/run_walk")
				}
				else -> super.resolveTransition(cur, next)

			}

			else -> return super.resolveTransition(cur, next)
		}
	}

	/**
	 * The cast throws if the spine isn't an Animal; villageLevel and levelId read through it.
	 */
	val animal: Animal
		get() = spine as Animal

	val villageLevel: VillageLevel
		get() = animal.level

	val levelId: LevelId
		get() = animal.levelId
}
