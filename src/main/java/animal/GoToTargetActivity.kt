/*
 * Walks an animal to a ScriptTarget, then runs that target's own script and, if a node range was
 * picked, a level change or a turn. onStart does one of three things. It can resume an interrupted
 * or paused walk straight through pickTarget. It can turn to face a target that has no position.
 * Otherwise it queues commands: for a target on another level, walk off-screen, hide, wait the
 * travel time and reappear on that level; then stand, set the walk mode and go to the resolved
 * point. pickTarget chooses a node range that matches the current direction and starts the target
 * script; when that script finishes, it calls switchLevel and then advanceScript.
 */
package animal

import actor.command.GoCommand
import actor.command.IdleCommand
import actor.command.SetModeCommand
import app.level.Level.LevelId
import collection.MathUtils
import geom.Vec2
import kotlin.math.abs
import landscape.spine.SpineActor
import logging.Logger
import nav.DebugFlags
import nav.DirectionUtil
import village.ActivityResult
import village.BaseTarget
import village.DebugDestinationActor
import village.ScriptSpineActor
import village.ScriptTarget
import village.map.VillageLevel

class GoToTargetActivity(private val target: ScriptTarget) : WalkBehavior("goTarget") {
    var paused = false

    /** The phase the walk starts in: 1 starts it at the target, as an interrupted walk (flag 1) does. */
    var startPhase: Int
        get() = flags and 1
        set(value) {
            // Clears bit 0 and ORs the new value in, leaving the other flag bits alone; flags 6
            // with value 1 gives 7.
            flags = flags and 1.inv() or value
        }
    var activityName = "walk"
    /**
     * The debug destination marker is added only when DebugFlags.isEnabled was set at
     * construction, and it is created lazily on first use.
     */
    private var attached = DebugFlags.isEnabled
    private val proxy by lazy { createProxy() }

    private fun createProxy() = DebugDestinationActor(villageLandscape)

    override fun resolveActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onEnter() {
        pickTarget()
    }

    override fun onExit() {
        // Detaches the debug destination marker from whatever parent holds it.
        proxy.parent?.removeChild(proxy)
    }

    private fun pickTarget() {
        // Keeps only the node ranges whose matches accepts the current direction, then picks one
        // at random; nodeId stays null when no range is picked.
        val nodeRanges = target.nodeRanges
        val nodes = ArrayList<ScriptTarget.NodeRange>()
        var i = 0
        while (i < nodeRanges.size) {
            val range = nodeRanges[i]
            if (range.matches(direction)) {
                nodes.add(range)
            }
            i++
        }
        val range = MathUtils.pickRandom(nodes.toTypedArray())
        val nodeId = range?.nodeId
        // special case - direction from backyard is up
        if (nodeId != null && nodeId == 3 && animal.level.levelId2 == VillageLevel.LocationKind.BACKYARD) {
            // Out-direction 3 from the backyard is treated as impossible, so diagnostics about the
            // animal, target and node ranges are logged before throwing.
            Logger.w("animal.name", animal.name)
            Logger.w("target.levelId", target.levelId.getName())
            Logger.w("target", target.toString())
            Logger.w("direction", DirectionUtil.describe(direction))
            var nodeRangesString = ""
            for (nodeRangeString in target.nodeRanges) {
                nodeRangesString += ", $nodeRangeString"
            }
            Logger.w("outDirections", nodeRangesString)
            throw IllegalStateException("up from backyard")
        }

        // special case - direction from road is down
        if (nodeId != null && nodeId == 4 && animal.level.levelId2 == VillageLevel.LocationKind.ROAD) {
            // Applies the same guard to out-direction 4 from the road.
            Logger.w("animal.name", animal.name)
            Logger.w("target.levelId", target.levelId.getName())
            Logger.w("target", target.toString())
            Logger.w("direction", DirectionUtil.describe(direction))
            var nodeRangesString = ""
            for (nodeRangeString in target.nodeRanges) {
                nodeRangesString += ", $nodeRangeString"
            }
            Logger.w("outDirections", nodeRangesString)
            throw IllegalStateException("down from road")
        }
        // A target that is not a BaseTarget has no script to run, so the level switch, if any,
        // happens at once and the walk advances.
        if (target !is BaseTarget) {
            if (nodeId != null) {
                switchLevel(nodeId)
            }
            advanceScript()
            return
        }
        // An unavailable target ends here without running its script, and advanceScript is called
        // only when a node range was picked.
        if (!target.isAvailable()) {
            if (nodeId != null) {
                switchLevel(nodeId)
                advanceScript()
            }
            return
        }
        // When the spine is an Animal, a target bound to a level must be on the animal's current
        // level, or the walk throws.
        if (target.levelId != LevelId.undefined) {
            val s = this.spine as? Animal
            if (s != null && target.levelId !== s.level.levelId2) {
                throw IllegalStateException("target.levelIdId=${target.levelId} mismatch to s.level.id=${s.level.levelId2}, target=${target::class}")
            }
        }
        val script = target.getScript(animal)

        if (script is ScriptSpineActor) {
            // The target script inherits flags, so bit 0 of an interrupted walk carries into it.
            script.flags = flags
        }

        // Runs a single time when the target script finishes: it switches using the nodeId picked
        // above, then advances the walk.
        script.onFinished.once {
            if (nodeId != null) {
                switchLevel(nodeId)
            }
            advanceScript()
        }
        startActivity(script)
    }

    /**
     * Switch level up or down if matches
     */
    private fun switchLevel(outDirection: Int) {
        // Requires a defined current level. When the spine is an Animal and DirectionUtil.isValid
        // accepts the direction, a LevelTransitionActivity does the move after the same backyard
        // and road guards as pickTarget. Otherwise the animal only turns, and only when its
        // direction differs.
        check(animal.level.levelId2 !== LevelId.undefined)
        val s = this.spine as? Animal
        if (s != null && DirectionUtil.isValid(outDirection)) {
            // special case, direction from backyard is up
            if (outDirection == 3 && s.level.levelId2 == VillageLevel.LocationKind.BACKYARD) {
                Logger.w("animal.name", s.name)
                Logger.w("target", target.toString())
                throw IllegalStateException("up from backyard")
            }

            // special case, direction from road is down
            if (outDirection == 4 && s.level.levelId2 == VillageLevel.LocationKind.ROAD) {
                Logger.w("animal.name", s.name)
                throw IllegalStateException("down from road")
            }
            startActivity(LevelTransitionActivity(outDirection))
            return
        }
        if (outDirection != direction) {
            addCommand(TurnActivity(outDirection))
        }
    }

    override fun onStart() {
        if (!spine.isSpawned) spine.activateSpine()
        if (!spine.isVisible) spine.isVisible = true
        // Bit 0 of flags marks an interrupted walk; such a walk, or a paused one, snaps the spine
        // to the target via applyTo and skips the approach.
        val isInterrupted = (flags and 1) != 0
        if (isInterrupted || paused) {
            target.applyTo(spine)
            pickTarget()
            return
        }
        // For a target without a position, the animal only faces target.direction; pickTarget runs
        // here only when it already faces that way.
        if (!target.isPositioned()) {
            if (actor.direction != target.direction) {
                addCommand(animal.poseActivity(CatPose.STAND))
                addCommand(TurnActivity(target.direction))
            } else {
                pickTarget()
            }
            return
        }
        if (target.levelId != LevelId.undefined && target.levelId != animal.levelId) {
            addCommand(animal.poseActivity(CatPose.STAND))
            val fromLevelId = animal.levelId
            var direction = animal.direction
            // rightDistance is the distance to the off-viewport edge behind the animal, and
            // leftDistance to the edge ahead. At worldX 300, with the edge behind at 0 and the one
            // ahead at 1000, 300 + 100 < 700, so the animal turns and leaves behind; the 100
            // margin favours keeping the current heading.
            val rightDistance = abs(animal.worldX - animal.getOffViewportWorldX(DirectionUtil.opposite(direction)))
            val leftDistance = abs(animal.worldX - animal.getOffViewportWorldX(direction))
            //out to the side which is more close
            if (rightDistance + 100 < leftDistance) {
                direction = DirectionUtil.opposite(direction)
                addCommand(TurnActivity(direction))
            }
            addCommand(SetModeCommand(activityName))
            addCommand(GoCommand(Vec2(animal.getOffViewportWorldX(direction), animal.worldZ)))
            addCallback {
                // make animal invisible
                animal.isVisible = false
            }
            // The wait is skipped when travelTimeMs reports zero.
            val travelTime = animal.travelTimeMs(target.levelId)
            if (travelTime != 0L) {
                addWait(travelTime)
            }
            addCallback {
                // here we guarantee that animal is on the target level
                if (animal.levelId != fromLevelId && animal.name == "cat") {
                    throw IllegalStateException("Unexpected cat level change")
                }
                animal.levelId = target.levelId
                animal.direction = DirectionUtil.opposite(direction)
                animal.worldX = animal.getOffViewportWorldX(DirectionUtil.opposite(animal.direction))
            }
        }
        // Inertia is turned off at once, not as a queued command.
        actorConfig.inertiaMode = SpineActor.InertiaMode.NO_INERTIA

        // resolveTarget gives the X position first and the arrival direction second.
        val p = target.resolveTarget(this)
        val direction = p.second
        val worldX = p.first
        val worldZ = target.resolveZ(this)
        addCommand(animal.poseActivity(CatPose.STAND))
        addCommand(SetModeCommand(activityName))
        val c = GoCommand(Vec2(worldX, worldZ))
        // The target's stop, wait-cycle and exact settings, plus the arrival direction, shape how
        // the go command ends.
        c.setStop(target.isStop)
        c.setWaitCycle(target.isWaitCycle)
        c.setExact(target.isExact)
        c.setTargetDirection(direction)
        addCommand(c)
        addCommand(IdleCommand(0))
        if (attached) {
            // The marker is drawn one unit further in Z than the destination.
            actor.requireParent().addChild(proxy)
            proxy.setWorldPositionXZ(Vec2(worldX, worldZ + 1))
        }
    }
}
