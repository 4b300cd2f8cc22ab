/*
 * Moves a scripted actor from its current position to a navigation slot, optionally shifted by an
 * offset, by turning it if needed, starting a walk animation and pushing velocity each frame.
 * execute records the start direction and calls tryStartMove, which plays a turn sequence or the
 * walk animation. Each update projects the actor's travel onto the start-to-destination line and
 * finishes once the destination is reached. An exact move snaps onto the destination on arrival
 * and zeroes velocity; waitForCycle lets the current walk loop end first. onStart and onFinish let
 * subclasses hook the start and the single finish.
 */
package actor.command

import app.commands.HeadTurnActor
import app.commands.ScriptHuman
import geom.Vec2
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import logging.Logger
import nav.DebugFlags
import nav.DirectionUtil
import rs.core.severe
import rs.core.warn
import rs.lib.mp.spine.SpineTrackEntry
import village.CommandQueue
import village.LandscapeScript
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt

open class MoveAction(val destinationIndex: Int, type: MoveType) : ScriptCommand() {
    /**
     * Set once per move, on the first arrival frame with waitForCycle, so the loop is stopped and
     * the track time wrapped only once.
     */
    private var cycleEnded = false
    /**
     * Animation progress, in whole cycles, at the last cycle or half-cycle crossing seen by
     * hasCrossedCycle; execute resets it.
     */
    private var lastProgress = 0f

    enum class MoveType {
        MOVE,
        MOVE_OFFSET,
        MOVE_RANDOM_OFFSET,
        MOVE_OFFSET_EXACT,
    }

    var waitForCycle = false
    var ignoreBlocking = false
    var exact = false
        set(value) {
            field = value
            if (value) moveType = MoveType.MOVE_OFFSET_EXACT
        }
    private var randomOffsetRadius = 0f
    var offset = Vec2()

    /**
     * Unit start-to-destination direction computed in execute; update reads it, so execute must
     * run first.
     */
    private lateinit var ort: Vec2
    var moveType: MoveType = type
        private set

    constructor(destinationIndex: Int, offset: Vec2) : this(destinationIndex, MoveType.MOVE_OFFSET) {
        this.offset = offset
    }

    override fun describe(): String {
        var s = ""
        s += "dst=${destinationIndex}, $moveType"

        if (moveType == MoveType.MOVE_OFFSET || moveType == MoveType.MOVE_OFFSET_EXACT) {
            s += ", offset=$offset"
        }

        if (exact) s += ", exact"
        if (waitForCycle) s += ", waitCycle"
        return "move($s)"
    }

    /**
     * Reports crossing into a new animation cycle or past its midpoint, and stores the progress at
     * that crossing. Example: lastProgress 1.7, now 2.1 gives relative last -0.3, so it returns
     * true and stores 2.1. At 2.4 the relative last is 0.1 and the cycle progress 0.4, so false.
     * At 2.6 the cycle progress is 0.6 and the midpoint is crossed, so true.
     */
    private fun hasCrossedCycle(entry: SpineTrackEntry): Boolean {
        val progress = entry.trackTime / entry.trackDuration
        val progressFloored = floor(progress)
        val cycleProgress = progress - progressFloored // clamp to 0-1

        // last progress relative to the current cycle
        val lastProgress = this.lastProgress - progressFloored

        // check if we crossed into a new cycle
        if (lastProgress < 0f && cycleProgress >= 0f) {
            this.lastProgress = progress
            return true
        }

        // check if we crossed the middle of the cycle
        if (lastProgress < 0.5f && cycleProgress >= 0.5f) {
            this.lastProgress = progress
            return true
        }

        return false
    }

    override fun update(msDt: Float) {
        // Without an animation on track 0 there is nothing driving the walk, so the move ends at
        // once.
        val trackEntry = scene.spineObject.state.getCurrent(0) ?: run {
            finish()
            return
        }

        if (started && hasCrossedCycle(trackEntry)) {
            finish()
            return
        }

        val worldPosition = scene.worldPosition
        val offsetPosition = getOffsetPosition(scene)

        // diff is the full start-to-destination vector and diffUnit the distance travelled so far,
        // both in image space and both measured from targetPosition, the start position.
        val diff = scene.toImageSpace2d(offsetPosition) - scene.toImageSpace2d(targetPosition)
        val diffUnit = scene.toImageSpace2d(worldPosition) - scene.toImageSpace2d(targetPosition)

        val diffLen = sqrt(diff[0] * diff[0] + diff[1] * diff[1])
        val normal = diff / diffLen
        // dot is the travelled distance projected onto the path direction.
        val dot = normal[0] * diffUnit[0] + normal[1] * diffUnit[1]

        val moveCommand = scene.commandQueue.commands.filterIsInstance<MoveAction>().firstOrNull()
        // With inertia mode, and the first queued MoveAction not exact, arrival is declared
        // distanceScale early so the actor can coast.
        val inertiaDistance = if (scene.actorConfig.inertiaMode == SpineActor.InertiaMode.INERTIA && moveCommand != null
            && moveCommand.moveType != MoveType.MOVE_OFFSET_EXACT) scene.spine.distanceScale else 0f

        // Arrival test: projected travel divided by the path length minus inertia. Example: length
        // 10, inertia 2, projected 8 gives 8/8 = 1, which counts as arrived. The max keeps the
        // divisor positive, and a zero-length path arrives at once.
        if ((dot / max(diffLen - inertiaDistance, 1E-6f) >= 1f || diffLen < 1E-6f)) {
            if (waitForCycle && !cycleEnded) {
                cycleEnded = true
                trackEntry.loop = false
                // Stops looping and wraps trackTime into the current cycle, so isComplete turns
                // true when this walk cycle ends.
                trackEntry.trackTime = trackEntry.trackTime % trackEntry.trackDuration
            }

            if (!waitForCycle || trackEntry.isComplete) {
                scene.actorConfig.constrainToPath(msDt)

                if (moveType == MoveType.MOVE_OFFSET_EXACT) {
                    // An exact move snaps onto the offset destination and zeroes velocity, so no
                    // drift is left.
                    scene.actor.setWorldPositionXZ(offsetPosition)

                    val offset = scene.actorConfig.velocity.data
                    offset[0] = 0f
                    offset[1] = 0F
                    offset[2] = 0f
                }

                scene.onSlotChanged(destinationIndex)
                finish()
                return
            }
        }

        // Velocity is the start direction scaled by the track speed plus a perpendicular term from
        // startDelay, whose sign follows the facing.
        val v = ort * scene.spine.currentTrackSpeed +
            Vec2(-ort[1], ort[0]) * (scene.startDelay * DirectionUtil.toSign(scene.direction))
        val human = scene as? ScriptHuman
        // For a non-blocking human in a walk animation, a step whose image-space x runs against
        // the facing is mirrored in x. Below 45 degrees of track angle its y is also dropped.
        if (human != null && !human.blocking && human.getWalkAnims().contains(trackEntry.animationName)) {
            val dir = DirectionUtil.toSign(human.spine.direction)
            val position = human.worldPosition
            val offset = human.getImageOffset(position, position + v)[0]
            val offsetDir = sign(offset).toInt()
            if (dir != offsetDir) {
                v[0] = -v[0]
                val angleByTrack = human.spine.getAngleByTrack(trackEntry)
                if (abs(angleByTrack) < 45) {
                    v[1] = 0f
                }
            }
        }

        scene.actorConfig.applyForce(v, scene.actorConfig.speed, msDt)
        scene.actorConfig.constrainToPath(msDt)
    }

    /**
     * Chooses and plays the walk animation, setting blocking for each outcome. s collects every
     * attempt only to be attached to the exception when none is found.
     */
    private fun playMoveAnimation(offsetToTarget: Vec2) {
        var s = ""

        s += "\ncmd=${describe()}"
        s += "\nmoveMode=${scene.spine.baseAnimation}"
        s += "\nrenderer=${scene.landscapeView.stageRenderer}"
        s += "\nactor=${scene.actor.name}"
        s += "\ndisposed=${scene.spine.isDisposed}"
        s += "\nskeleton=${scene.spine.spine.skelHash}"
        s += "\nhandle=${scene.spine.spine.handle}"
        s += "\nisLoaded=${scene.spine.spine.isLoaded}"
        s += "\nuseOmnidirectionalMovement=${scene.spine.hasDiagonalWalk}"

        // a head turn actor with a head turn config plays its own walk animation
        if (!DebugFlags.skipHeadTurn) {
            val variant = scene.spine.variant
            val hasHeadTurnConfig = variant != null && variant.headTurnConfig() != null
            val actor = scene.actor
            if (actor is HeadTurnActor && hasHeadTurnConfig) {
                actor.isItemAttached()
                val walkName = actor.resolveAnimationName(actor.getAngleSuffix())
                scene.activityMixer.playAnimation(0, AnimationParams(walkName))
                scene.blocking = true
                return
            }
        }

        var animName = scene.spine.resolveAnimationName("default")
        s += "\ntrying #1 animName=\"${animName}\"..."

        if (scene.spine.hasDiagonalWalk) {
            val dir = offsetToTarget.normalize()
            val isFront = dir[1] > -0.1f
            // Angle of the direction from horizontal in degrees: (1,0) gives 0 and (0,1) gives 90.
            val ang = acos(abs(dir[0])) * (180f / PI).toFloat()
            val directionWalkName = scene.pickDirectionalAnimation(ang, isFront)
            if (directionWalkName != animName) animName = directionWalkName
            s += "\nomni movement. directionWalkName=$directionWalkName animName=\"${animName}\" ang=$ang isFront=$isFront"
        }

        if (scene.spineObject.state.hasAnimation(animName)) {
            val currentAnimName = scene.spine.animationNames[0]

            // The callback logs only when the transition did not complete and both the current and
            // the target names lie under the base animation prefix.
            val trackEntry = scene.runTransitionAnimations(currentAnimName, animName, true) { completed ->
                if (completed || !scene.spine.animationNames[0].startsWith(scene.spine.baseAnimation + "/") || !animName.startsWith(scene.spine.baseAnimation + "/")) return@runTransitionAnimations
                severe("=== ${scene.actor.name}: no transition from : \"${scene.spine.animationNames[0]}\" to \"$animName\". Animation can look weird")
            }
            scene.spine.adjustTrackTime(animName, checkNotNull(trackEntry))

            // Only this branch leaves blocking off, so ScriptHuman's direction correction in
            // update can apply during the walk.
            scene.blocking = false
            return
        }

        s += "\nfailed with animName=\"${animName}\""

        // Second fallback chooses the walk by facing: direction 1 gives walk_normal, any other
        // walk_flip.
        animName = if (scene.direction == 1) "walk_normal" else "walk_flip"
        s += "\ntrying #2 animName=\"${animName}\"..."
        if (scene.spineObject.state.hasAnimation(animName)) {
            scene.activityMixer.playAnimation(0, AnimationParams(animName))
            scene.blocking = true
            return
        }

        s += "\nfailed with animName=\"${animName}\""
        animName = scene.spine.baseAnimation
        s += "\ntrying #3 animName=\"${animName}\"..."
        if (scene.spineObject.state.hasAnimation(animName)) {
            scene.activityMixer.playAnimation(0, AnimationParams(animName))
            scene.blocking = true
            return
        }

        s += "\nfailed with animName=\"${animName}\""
        // Reached only when the default, the facing-specific walk and the base animation are all
        // missing.
        throw IllegalStateException("${scene.actor.name}.setState() Can't find animation to move" + s)
    }

    private fun scheduleMoveAfterFlip(ss: Array<String>, offsetToTarget: Vec2) {
        // Runs finishFlipMove as a task posted to the view's thread controller, not inside the
        // animation completion callback.
        this.scene.landscapeView.getThreadController().post { finishFlipMove(ss, offsetToTarget) }
    }

    /**
     * Completes a turn: flips the facing, gives the turn animation a starting x velocity, then
     * starts the walk. Example: animationSpeed 2, facing sign -1, speed 4 gives x velocity -0.5
     * before any walk scaling.
     */
    private fun finishFlipMove(animations: Array<String>, offsetToTarget: Vec2) {
        scene.spine.direction = DirectionUtil.flip(scene.spine.direction)
        if (animations[0] == scene.spine.resolveAnimationName("turn")) {
            val offset = scene.actorConfig.velocity.data
            offset[0] = scene.animationSpeed * DirectionUtil.toSign(scene.direction) / scene.actorConfig.speed
            if (scene.spine.baseAnimation == "walk") {
                val walkOffset = scene.actorConfig.velocity.data
                walkOffset[0] = walkOffset[0] * (scene.spine.speedFactor * DebugFlags.walkSpeedFactor())
            }
        }
        playMoveAnimation(offsetToTarget)
    }

    private fun updateMoveDebug(offsetToTarget: Vec2) {
        playMoveAnimation(offsetToTarget)
    }

    /**
     * Set by tryStartMove to the actor's position at move start; update measures progress from it.
     */
    protected var targetPosition = Vec2(0f)

    override fun execute() {
        onStart()
        // waitForCycle lets the walk cycle run on past the destination, which an exact snap cannot
        // allow.
        if (this.waitForCycle && this.exact) throw IllegalArgumentException("waitForCycleEnd and isExact are mutually exclusive")
        // An actor not spawned throws in debug builds and is only reported
        // otherwise.
        if (!scene.spine.isSpawned) {
            Logger.putExtra("actor.name", scene.actor.name)
            Logger.putExtra("script.id", scene.scriptId)
            val e = IllegalStateException("Actor ${scene.spine.name} is not spawned")
            if (DebugFlags.isDebug) throw e
            Logger.report(e)
        }
        // Resets cycle tracking so hasCrossedCycle starts fresh for this move.
        lastProgress = Float.MIN_VALUE
        val start = scene.worldPosition
        // Start direction used for the velocity in update; it includes the offset set before
        // execute.
        ort = (getOffsetPosition(scene) - start).normalize()
        // ort is taken before this reset, so it still points toward any offset set earlier. A
        // plain MOVE then heads for the bare slot, and a random-offset move gets a new offset.
        when (moveType) {
            MoveType.MOVE -> {
                scene.offset = Vec2()
                offset = Vec2()
            }
            MoveType.MOVE_RANDOM_OFFSET -> {
                scene.offset = Vec2()
                offset = Vec2.random(randomOffsetRadius)
            }
            else -> {
            }
        }
        // No move is started when tryStartMove returns false, so the command finishes at once.
        val moving = tryStartMove(destinationIndex)
        if (!moving) {
            finish()
        }
    }

    /**
     * Starts the move toward the slot plus offset and returns whether it is under way. It refuses
     * a move that needs a flip when ignoreBlocking or activated is set. With a turn animation it
     * plays the turn sequence and defers the walk until that completes.
     */
    protected open fun tryStartMove(destinationIndex: Int): Boolean {
        scene.actor.visible = true
        targetPosition = scene.worldPosition
        val offsetDestination = scene.nav.getSlot(destinationIndex).position() + offset
        val offsetToTarget = scene.getImageOffset(targetPosition, offsetDestination)
        val forward = offsetToTarget.normalize()
        // Targets slightly behind count as forward: y above -0.1.
        val isForward = forward[1] > -0.1f

        val direction = DirectionUtil.fromX(offsetToTarget[0])
        val flipped = direction != scene.direction
        // A move needing a flip is refused while ignoreBlocking or activated is set.
        if ((ignoreBlocking || scene.activated) && flipped) return false

        if (scene.spine.hasTurnAnimation && flipped) {
            val ang = acos(abs(forward[0])) * (180f / PI).toFloat()
            val directionWalkName = scene.pickDirectionalAnimation(ang, isForward)

            val transitionAnimations = scene.getTransitionAnimations(
                scene.spine.animationNames[0],
                directionWalkName
            )

            if (transitionAnimations != null) {
                if (scene.spineObject.state.hasAnimation(transitionAnimations[0])) {
                    // play turn animation, then walk
                    var te = scene.runTransitionAnimations(
                        scene.spine.animationNames[0],
                        transitionAnimations[0],
                        false
                    )

                    if (transitionAnimations.size > 1) {
                        te = scene.activityMixer.playAnimation(
                            0, AnimationParams(transitionAnimations[1], false, true)
                        )
                    }

                    // The walk starts only after the last transition entry completes.
                    te?.runOnComplete { scheduleMoveAfterFlip(transitionAnimations, offsetToTarget) }
                    return true
                } else {
                    if (scene.debug || scene.spine.verbose) {
                        warn("=== WARNING: ${scene.actor.name}: no full flip animation found from: \"${scene.spine.animationNames[0]}\" to \"$directionWalkName\". Animation can look weird")
                    }
                }
            }

            // a head turn actor flips itself, then the move animation plays
            val actor = scene.actor
            // Reached when no usable transition was played; a non-head-turn actor then starts no
            // animation here, yet the move still counts as started.
            if (actor is HeadTurnActor) {
                actor.flipAndRun(isForward, directionWalkName) { updateMoveDebug(offsetToTarget) }
            }
        } else {
            // No flip is needed or no turn animation exists, so the facing is set directly and the
            // walk starts.
            scene.direction = direction
            playMoveAnimation(offsetToTarget)
        }
        return true
    }

    /**
     * For a MOVE this is the bare slot position, since execute zeroes the offset.
     */
    fun getOffsetPosition(scene: LandscapeScript): Vec2 {
        return scene.nav.getSlot(destinationIndex).position() + offset
    }

    /** The move starts: called first in [execute]. */
    protected open fun onStart() {}

    /** The move has ended: called once, when it finishes. */
    protected open fun onFinish() {}

    override fun finish() {
        // Guard so that onFinish runs once even though update and execute can both call finish.
        if (finished) return
        super.finish()
        onFinish()
    }
}
