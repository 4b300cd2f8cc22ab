/*
 * Turns one walk request into a queue of smaller script commands for the scene's actor, aimed at a
 * nav node plus offset or at a world point. execute works out distance, facing and angle, then
 * appends in order any pose reset, rotation or transition and turn, the move, stop-animation
 * placement, end turn, cycle wait and run-to-walk switch. The list goes in at index 0 of the
 * scene's command queue and this command finishes, so the setters only take effect when called
 * before execute.
 */
package actor.command

import angles.AngleUtil
import animal.Animal
import animal.CatPose
import animal.WalkBehavior
import app.commands.HeadTurnActor
import app.commands.RotateHumanCommand
import app.commands.ScriptHuman
import geom.EaseUtil
import geom.Vec2
import kotlin.math.atan2
import kotlin.math.sqrt
import landscape.spine.Animator
import landscape.spine.SpineActor
import nav.DirectionUtil
import range.Ints
import rs.core.p
import text.substringBeforeChar
import util.Arrays2

/**
 * Command to walk a human actor to a location.
 */
class GoCommand(
    private val targetId: Int, // Target index, -1 when a destination point is given
    private val offset: Vec2 // Offset to location
): ScriptCommand() {

    private var stop = false // Stop animation at end
    private var exact = false // Use exact destination
    private var waitCycle = false // Wait for animation cycle to finish
    private var walkAfterRun = false // Change run to walk at the end
    private var targetDirection = 0 // Turn to this direction at end
    private var destination = Vec2() // Destination position

    /**
     * Point form: targetId -1 makes execute treat the destination as absolute.
     */
    constructor(dstPoint: Vec2): this(-1, Vec2()) {
        destination = dstPoint
    }

    constructor(x: Float): this(-1, Vec2()) {
        destination.coords()[0] = x
        // NaN marks the second coordinate as unset; execute replaces it with the spine's worldZ.
        destination.coords()[1] = Float.NaN
    }

    /**
     * Adds a turn to the given direction, preferring the WalkBehavior activity; a scene that is
     * neither WalkBehavior nor ScriptHuman gets no turn.
     */
    private fun addTurn(list: MutableList<ScriptCommand>, index: Int) {
        val current = scene
        if (current is WalkBehavior) {
            list.add(current.TurnActivity(index))
            return
        }
        if (current is ScriptHuman) {
            list.add(current.Turn(index))
        }
    }

    override fun describe(): String {
        return if (targetId == -1) {
            "go($destination, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        }
        else {
            "go($targetId, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
        }
    }

    override fun execute() {
        val spine: SpineActor = scene.spine

        require(spine.isSpawned) { "Actor ${spine.getName()} is not spawned" }
        if (destination.coords()[1].isNaN()) {
            destination.coords()[1] = spine.worldZ // Use spine z when not provided
        }

        // Build command list
        val list: MutableList<ScriptCommand> = ArrayList()
        // Point targets move relative to node 0, so the offset becomes the destination minus that
        // node's position, e.g. destination (10, 0) with node 0 at (4, 2) gives offset (6, -2).
        val index = Ints.atLeast(targetId, 0)
        val offset = if (targetId < 0) {
            destination.sub(scene.nav.getNode(index).position)
        }
        else {
            this.offset
        }

        val destination = if (targetId < 0) {
            destination
        }
        else {
            scene.nav.getNode(targetId).position.add(offset)
        }

        val delta = destination.sub(scene.worldPosition)
        val distance = sqrt(delta.coords()[0] * delta.coords()[0] + delta.coords()[1] * delta.coords()[1])
        val offset3 = scene.getImageOffset(scene.actor.worldPositionXZ, destination)
        val direction: Int = DirectionUtil.fromDeltaX(offset3.coords()[0])
        val angle8: Int = AngleUtil.toAngle8(
            EaseUtil.radToDeg ( atan2 ( offset3.coords()[1], offset3.coords()[0] ) )
        )
        val turn: Boolean = DirectionUtil.fromDeltaX(offset3.coords()[0]) != spine.direction
        val variant: Animator? = scene.spine.variant
        val module: Animator.AnimationFrame? = variant?.currentFrame()
        val useAngledNames: Boolean = module != null
        val angledMotion = spine is HeadTurnActor && module != null
        // Rotation before moving is only considered for a HeadTurnActor spine with a current
        // animation frame; a vertical angle on a frame without vertical support throws instead.
        val angleChange = if (angledMotion) {
            if (AngleUtil.isVertical(angle8) && !module!!.supportsVertical()) {
                throw IllegalStateException("CommandGo attempting vertical angle motion")
            }
            val currentAngle8 = spine.getFacingAngle()
            p("CommandGo(), angle8=$angle8, currentAngle8=$currentAngle8")
            useAngledNames && angle8 != currentAngle8
        }
        else {
            false
        }
        val turnChange = distance > 1e-6f && direction != scene.direction
        // A targetDirection of 0 means no final facing is requested.
        val targetDirChange = targetDirection != 0 && direction != targetDirection
        // With an end turn pending distFinish is 0, so the early exit never fires; otherwise a
        // non-exact go 3 units away, for example, finishes here with nothing queued.
        val distFinish = if (targetDirChange) 0f else (if (exact) 1e-6f else 5.0f)
        if (distance < distFinish) {
            finish()
            return
        }

        // Check for pose state
        val current: WalkBehavior? = scene as? WalkBehavior
        // Animals that are not already standing get a pose change to STAND queued first.
        if (current != null) {
            val pose: CatPose = current.animal.pose
            val static = CatPose.STAND
            if (pose != static) {
                list.add(current.animal.poseActivity(static))
            }
        }

        // Get current animation root name
        var key = scene.spine.animationNames[0].substringBeforeChar('/')
        if (key.isEmpty()) {
            key = scene.spine.baseAnimation
        }

        if (angleChange) {
            // Rotate to target before moving
            list.add(RunScriptCommand(RotateHumanCommand(angle8)))
            list.add(StartMoveCommand())
        }
        else {
            // A transition plays only when turning, mixer track 0 has an animation and the root is
            // walk or run but differs from the base: base walk plays run/run_walk, base run plays
            // run/walk_run.
            if (turnChange && scene.activityMixer.hasAnimation(0)
                && Arrays2.asList(arrayOf("walk", "run")).contains(key)) {
                // Play walk/run transition
                if (scene.spine.baseAnimation != key) {
                    when (scene.spine.baseAnimation) {
                        "walk" -> {
                            val action = PlayAnimationAction("run/run_walk")
                            action.stopPosition = destination
                            list.add(action)
                        }
                        "run" -> {
                            val action = PlayAnimationAction("run/walk_run")
                            action.stopPosition = destination
                            list.add(action)
                        }
                    }
                }
            }
            // Turning takes the place of StartMoveCommand here.
            if (turnChange) {
                addTurn(list, direction)
            }
            else if (scene.spine.isSpawned || key == "idle" || key == "stand" || key.isEmpty()) {
                list.add(StartMoveCommand())
            }
        }

        // Disable face turns if nav is animal
        var disableTurns = false
        // Animal actors have turns disabled for the whole sequence; the flag makes sure the
        // matching re-enable is appended at the end.
        if (scene.actor is Animal) {
            list.add(DisableTurnsCommand(true))
            disableTurns = true
        }

        if (stop) {
            // The stop animation falls back from stop to end, then to the HeadTurnActor's angled
            // end animation.
            var anim: String = scene.spine.resolveAnimationName("stop")
            if (!scene.spineObject.getState().hasAnimation(anim)) {
                anim = scene.spine.resolveAnimationName("end")
            }
            // If no stop or end animation and spine is HeadTurnActor, use its angled end animation
            if (!scene.spineObject.getState().hasAnimation(anim) && spine is HeadTurnActor) {
                anim = spine.resolveAnimationName(spine.getAngleSuffix() + "_end")
            }
            val bias = scene.spine.getAnimationBias(anim)
            // The move stops short by the stop animation's bias along the travel direction,
            // leaving the rest to the stop animation; e.g. delta (30, 40) with bias 10 gives
            // stopVector (6, 8), and exact scales it to (8.4, 11.2).
            var stopVector = delta.copy().normalize().scale(bias)
            if (exact) {
                stopVector = stopVector.scale(1.4f)
            }

            // Do stop move actions
            if (targetDirChange) {
                val action = MoveAction(index, MoveAction.MoveType.MOVE_OFFSET)
                action.waitForCycle = true
                action.offset = offset.sub(stopVector)
                action.ignoreBlocking = !turn
                list.add(action)
            }
            else if (distance > sqrt(stopVector.coords()[0] * stopVector.coords()[0] + stopVector.coords()[1] * stopVector.coords()[1])) {
                val action = MoveAction(index, MoveAction.MoveType.MOVE_OFFSET)
                action.waitForCycle = waitCycle && !exact
                action.offset = offset.sub(stopVector)
                action.ignoreBlocking = !turn
                list.add(action)
            }

            // Do end turn action
            if (targetDirChange) {
                addTurn(list, targetDirection)
            }


            // Do exact move after end animation
            if (targetDirChange && exact) {
                list.add(MoveAction(index, offset.sub(stopVector)))
            }

            // Stop at x position if close to stop
            if (exact && distance < bias) {
                list.add(StopMoveCommand(exact, destination.coords()[0], distance / bias))
            }
            else {
                list.add(StopMoveCommand(exact, destination.coords()[0]))
            }
        }
        else {
            // Create move action used when stop is false
            val action = MoveAction(index, MoveAction.MoveType.MOVE_OFFSET)
            action.exact = exact
            action.offset = offset
            list.add(action)

            // Do end turn action
            if (targetDirChange) {
                addTurn(list, targetDirection)
            }
        }

        // Do final animation wait
        if (!stop && !exact && waitCycle) {
            val wait = WaitTracksCommand()
            wait.setWaitCycle(true)
            list.add(wait)
        }

        // The run-to-walk switch happens only when the animation root was run.
        if (walkAfterRun && key=="run") {
            list.add(PlayAnimationAction("run/run_walk"))
            list.add(SetModeCommand("walk"))
        }

        // Restore face turns if nav is animal
        if (disableTurns) {
            list.add(DisableTurnsCommand(false))
        }

        // Run commands
        scene.commandQueue.insertCommands(0, list)
        finish()
    }

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setTargetDirection(targetDirection: Int) {
        this.targetDirection = targetDirection
    }

    fun setWaitCycle(waitCycle: Boolean) {
        this.waitCycle = waitCycle
    }

    fun setWalkAfterRun(walkAfterRun: Boolean) {
        this.walkAfterRun = walkAfterRun
    }

    fun setStop(stop: Boolean) {
        this.stop = stop
    }

}
