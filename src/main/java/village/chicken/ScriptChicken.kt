/*
 * Scripts one chicken's behaviour as a queue of commands that moves it between nav points
 * identified by integer ids. state holds the point the chicken belongs to, and in daylight onEnter
 * calls chooseBehavior, which queues a move or pose toward that point followed by idle and peck
 * commands. A press on the stage near the chicken, a nearby "book_fall" event, an approaching cat
 * or dog, or an expired flee timer each call runAway2, which replaces the queue with a fixed route
 * out of the current point. ChickenFlock drives it from outside through runTo2, graze2, scatter2
 * and setFleeTimer. onStart registers the listeners and onFinish removes them.
 */
package village.chicken

import actor.command.IdleCommand
import actor.command.MoveAction
import actor.command.MoveAction.MoveType
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.StartMoveCommand
import events.EventBus
import geom.Vec2
import geom.Vec3
import landscape.spine.AnimationParams
import nav.DebugFlags
import nav.NavUtil
import path.findClosestPointId
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import village.LandscapeScript as ScriptSpineActor
import village.LandscapeScript.ApproachData
import kotlin.math.sqrt
import kotlin.random.Random

class ScriptChicken(): ScriptSpineActor("chicken"), EventBus.Listener<EventBus.Event> {
    var state = 25
        private set
    /**
     * Reaching either of these points is handled in onSlotChanged, which resets state to 25.
     */
    private val escapeStates = listOf(27, 28)
    /**
     * Milliseconds left before a delayed flee; 0 means no flee is pending, and onUpdate counts it
     * down.
     */
    private var runAwayTimer = 0

    init {
        actorConfig.speed = 4f
    }

    /**
     * True only when the nav point nearest the chicken is its state point and it is not running.
     */
    fun isAtTarget() = (state == findClosestPointId(nav, worldPosition) && !isRunning)

    override fun onApproach(data: ApproachData) {
        when (data.actorName) {
            "cat", "dog"-> runAway2()
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()

        spineObject.skeleton.setSkin("")
        actor.visible = true
        animationSpeed = spine.walkSpeed
        spine.directionIndex = if (random.nextBoolean()) 1 else 2
        startMoving()

        landscapeView.landscape.requireStage().onMotion.add(::onStageMotion)

        eventBus.subscribe("book_fall", this)

        addApproachData(ApproachData("cat", dist = 70f))

        addApproachData(ApproachData("dog", dist = 110f))
    }

    private fun onStageMotion(e: RsMotionEvent?) {
        e as RsMotionEvent
        e.consumed = true
        // Only a press that is not cancelled counts, and only while the actor is attached to a
        // parent.
        if (!e.isDown() || e.isCancelled()) return
        if (actor.parent == null) return
        fleeIfClose(Vec2(e.x, e.y), 40f, true)
    }

    private fun fleeIfClose(point: Vec2, dist: Float, force: Boolean) {
        if (!force && this.isRunning) return
        val p = actor.parent;
        if (p !== null) {
            // Converts the point in place into the parent's local space, so it can be compared
            // with actor.x and actor.y.
            p.globalToLocal(point, point)
        }
        val distNow = NavUtil.distance(point.data[0], point.data[1], actor.x, actor.y)
        if (distNow < dist) {
            runAway2()
        }
    }

    fun setFleeTimer(value: Int) {
        // A pending timer wins: calling setFleeTimer(300) while 12000 ms remain leaves the 12000
        // ms running.
        if (runAwayTimer > 0) return
        runAwayTimer = value
    }

    override fun onEvent(e: EventBus.Event) {
        if (e.type != "book_fall" || this.isRunning) return
        val d = worldPosition - checkNotNull(e.source).worldPosition
        // Only the first two components count; for an offset of (60, 80) the distance is 100,
        // which is not below 100, so the chicken stays.
        val dist = sqrt((d.data[0] * d.data[0] + d.data[1] * d.data[1]).toDouble())
        if (dist < 100) runAway2()
    }

    override fun onFinish() {
        super.onFinish()

        landscapeView.landscape.requireStage().onMotion.remove(::onStageMotion)
        eventBus.unsubscribe(this)
    }

    override fun onUpdate(dt: Long) {
        if (runAwayTimer > 0) {
            // For example, 500 ms left and a 16 ms frame leave 484; the flee fires on the first
            // frame that brings the count to zero or below.
            runAwayTimer -= dt.toInt()
            if(runAwayTimer <= 0) {
                runAway2()
            }
        }
    }

    override fun onSlotChanged(newValue: Int) {
        // Arriving at an escape point ends the current command and binds the chicken to point 25
        // again.
        if (escapeStates.contains(newValue)) {
            commandQueue.finishCurrentCommand()
            state = 25
        } else if (newValue == 25 || newValue == 34) {
            commandQueue.finishCurrentCommand()
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "peck/default" && next == "idle/default") return 1.0f;
        if (cur == "idle/default" && next == "peck/default") return 1.0f;
        return super.getTransitionDuration(cur, next)
    }

    override fun onEnter() {
        if (spineObject.state.isNull) return
        if (landscapeView.landscape.context.light.isDark()) {
            addCommand(IdleCommand(Random.nextInt(3000, 6000)))
        } else {
            chooseBehavior(state)
        }
    }

    override fun onStateChanged(v: ScriptCommand) {
        super.onStateChanged(v)

        when (v::class) {
            MoveAction::class -> {
                if (spine.baseAnimationKey != "walk") return
                val p = nav.getPoint(25).position
                val d = worldPosition - p
                // Beyond 200 units from point 25, the walk animation plays three times as fast.
                animationSpeed =
                    if (sqrt((d.data[0] * d.data[0] + d.data[1] * d.data[1]).toDouble())
                            .toFloat() > 200
                    ) spine.walkSpeed * 3f else spine.walkSpeed
            }

            else -> {}
        }
    }

    private fun chooseBehavior(newState: Int) {
        val offset = getOffset(newState)
        // If the point is unchanged, the chicken moves within it; for a new point, the point is
        // stored first and the chicken poses toward it.
        if (newState == state) {
            addCommand(MoveAction(newState, offset))
        } else {
            state = newState
            addCommand(PoseAction(newState, offset, true))
        }
        if (random.nextBoolean()) {
            addCommand(PeckMotion(Random.nextInt(1000, 3000)))
        }
        // n is 1 or 2, so one or two idle-then-peck pairs follow.
        val n = random.nextInt(1, 3)
        for (i in 0 until n) {
            val g = Random
            addCommand(IdleCommand(g.nextInt(3000, 6000)))
            addCommand(PeckMotion(g.nextInt(5000, 9000)))
        }
    }

    private fun getOffset(s: Int): Vec2 {
        // Vec2.random(100f) is scaled by (1, 0.2) to flatten it vertically; point 5 then forces y
        // to at least 20, and point 34 forces y to zero or below.
        var offset = Vec2.random(100f).multiply(Vec2(1f, 0.2f))
        when (s) {
            5 -> offset.data[1] = 20 + Math.abs(offset.data[1])
            34 -> offset.data[1] = -Math.abs(offset.data[1])
        }
        return offset
    }

    fun runTo2(newState: Int) {
        if (debug && DebugFlags.enabled) log("===${actor.name}.runTo()")
        val offset = getOffset(newState)
        // Clearing first drops any queued grazing so the run begins at once; walk mode is restored
        // after the move completes.
        commandQueue.clear()
        addCommand(SetModeCommand("run"))
        addCommand(StartMoveCommand())
        val a = MoveAction(newState, MoveType.MOVE_OFFSET)
        a.offset = offset
        addCommand(a)
        addCommand(SetModeCommand("walk"))
    }

    fun runAway2() {
        if (debug && DebugFlags.enabled) log("===${actor.name}.runAway()")

        commandQueue.clear()
        // Each of the three handled states has its own route; for any other state the queue is
        // simply left empty.
        when (state) {
            5 -> {
                val a1 = MoveAction(18, MoveType.MOVE)
                addCommand(a1)
                val a2 = MoveAction(28, MoveType.MOVE)
                addCommand(a2)
            }

            34 -> {
                val a1 = MoveAction(3, MoveType.MOVE)
                addCommand(a1)
                val a2 = MoveAction(26, MoveType.MOVE)
                addCommand(a2)
                val a3 = MoveAction(28, MoveType.MOVE)
                addCommand(a3)
            }

            25 -> {
                val target = escapeStates.random(Random)
                val a = MoveAction(target, MoveType.MOVE)
                addCommand(a)
            }
        }
    }

    fun graze2(index: Int) {
        if (debug && DebugFlags.enabled) log("===${actor.name}.graze()")

        // Cancels a pending flee so that a chicken told to graze is not sent running later.
        runAwayTimer = 0
        commandQueue.finishCurrentCommand()
        commandQueue.clear()
        chooseBehavior(index)
    }

    fun scatter2(newState: Int) {
        if (debug && DebugFlags.enabled) log("===${actor.name}.scatter(${newState})")

        val p = nav.getPoint(newState).position
        val offset = getOffset(newState)
        val target = p + offset
        // Places the actor directly, with no movement commands, before recording the new point as
        // its state.
        actor.worldX = target.data[0] + offset.data[0]
        actor.worldZ = target.data[1] + offset.data[1]
        state = newState
    }

    inner class PeckMotion(riskDurationMs: Int): ScriptCommand() {
        private var durationMs = riskDurationMs
        private val name = "peck"

        override fun describe() = name

        override fun update(dt: Float) {
            actorConfig.move(Vec3(0f), actorConfig.speed, dt)
            // Each frame counts for at most 50 ms, so a 0.2 s frame shortens the peck by only 50
            // ms.
            val dms = Math.min(50, (dt * 1000).toInt())
            durationMs -= dms
            if (durationMs <= 0) finish()
        }

        override fun execute() {
            actor.visible = true
            activityMixer.setAnimation(
                0,
                AnimationParams("peck/default", loop = true)
            )
        }
    }

    companion object
}
