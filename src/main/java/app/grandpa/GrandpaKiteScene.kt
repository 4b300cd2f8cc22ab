package app.grandpa

import actor.command.FinishCommand
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import app.commands.ScriptHuman
import color.ColorTransformUtils
import geom.EaseUtil
import geom.Vec2
import nav.DirectionUtil
import physics.PhysicsManager
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

class GrandpaKiteScene : BaseScene("grandpa_kite") {

    /** The kite actor; driven by physics while the ropes are attached. */
    private lateinit var kiteActor: LandscapeActor

    /** Rope from the object_l point up to the kite. */
    private lateinit var ropeActor: LandscapeActor

    /** First loose rope hanging from the kite. */
    private lateinit var freeRopeActor1: LandscapeActor

    /** Second loose rope hanging from the kite. */
    private lateinit var freeRopeActor2: LandscapeActor

    /** True while the ropes are attached to the kite. */
    private var ropeDeployed = false

    /** Seconds spent in the current unroll or roll-up state. */
    private var rollProgress = 0f

    /** Every actor created by this scene. */
    private val actors: MutableList<LandscapeActor> = ArrayList()

    /** Physics joint handles of the attached ropes. */
    private val joints: MutableList<Long> = ArrayList()

    override fun onSetup() {
        super.onSetup()

        // Kite: a diamond; points are top, right, bottom, left.
        val kiteShape = Convex()
        kiteShape.setColor(0xFFFFFF)
        kiteShape.setPoints(arrayOf(
            Vec2(0f, -33f),
            Vec2(22f, 0f),
            Vec2(0f, 60f),
            Vec2(-22f, 0f)
        ))
        // The V values follow from the points' heights: the horizontal corners at y 0 lie 33 of 93
        // px down, giving 0.3548387.
        kiteShape.setUvs(arrayOf(
            Vec2(0.5f, 0f),
            Vec2(1f, 0.3548387f),
            Vec2(0.5f, 1f),
            Vec2(0f, 0.3548387f)
        ))

        kiteActor = LandscapeActor(getLandscape(), kiteShape)
        region.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.worldX = region.worldX
        // This lifts the kite so its bottom point, 60 px below the origin, sits at world Y -300.
        kiteActor.worldY = -300f - kiteShape.getPoints()[2].coords()[1]
        kiteActor.worldZ = region.worldZ
        kiteActor.setRotation(0f)

        // Rope to the kite: 15 vertices, 20 px apart, going up from 50 px above the region.
        val vonMisesPts = ArrayList<Vec2>()
        for (i in 0 until 15) {
            vonMisesPts.add(Vec2(region.worldX, region.worldY - 50f - 20f * i))
        }
        val vonMisesPath = Path(getView().getStage().getRenderContext(), getView().getContainer())
        vonMisesPath.setColor(0xFFFFFF)
        vonMisesPath.setThickness(1f)
        vonMisesPath.setSubdivisions(4)
        vonMisesPath.setPoints(vonMisesPts.toTypedArray())

        ropeActor = LandscapeActor(getLandscape(), vonMisesPath)
        region.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = region.worldZ

        // Free hanging rope 1: 8 vertices, 36 px apart, below the kite's bottom point.
        val freePts1 = ArrayList<Vec2>()
        for (i in 0 until 8) {
            freePts1.add(Vec2(
                kiteActor.worldX + kiteShape.getPoints()[2].coords()[0],
                kiteActor.worldY + kiteShape.getPoints()[2].coords()[1] + i * 36f
            ))
        }
        val freePath1 = Path(getView().getStage().getRenderContext(), getView().getContainer(), true)
        freePath1.setColor(0xFFFFFF)
        freePath1.setThickness(4f)
        freePath1.setSubdivisions(4)
        freePath1.setPoints(freePts1.toTypedArray())
        freeRopeActor1 = LandscapeActor(getLandscape(), freePath1)
        region.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = region.worldZ

        // Free hanging rope 2: 8 vertices, 24 px apart, below the kite's bottom point.
        val freePts2 = ArrayList<Vec2>()
        for (i in 0 until 8) {
            freePts2.add(Vec2(
                kiteActor.worldX + kiteShape.getPoints()[2].coords()[0],
                kiteActor.worldY + kiteShape.getPoints()[2].coords()[1] + i * 24f
            ))
        }
        val freePath2 = Path(getView().getStage().getRenderContext(), getView().getContainer(), true)
        freePath2.setColor(0xFFFFFF)
        freePath2.setThickness(4f)
        freePath2.setSubdivisions(4)
        freePath2.setPoints(freePts2.toTypedArray())
        freeRopeActor2 = LandscapeActor(getLandscape(), freePath2)
        region.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = region.worldZ

        // Load the kite textures.
        val landscape = getLandscape()
        val loadTask = SpriteTreeDiskLoadTask(landscape.getRenderer(), getHost().getAssetPath() + "/kite", 4)
        // The textures are applied only when loading finishes, so the shapes render untextured
        // until then.
        loadTask.onFinishSignal.add {
            val tree = loadTask.requireSpriteTree
            kiteShape.setTexture(tree.requireTexture("rhomb_classic"))
            freePath1.setTexture(tree.requireTexture("rope1"))
            freePath2.setTexture(tree.requireTexture("rope2"))
        }
        loadTask.start()
    }

    override fun onEnter() {
        // After hour 18 the scene queues the roll-up and leaves. Otherwise it only sets the run
        // mode and poses.
        if (getHour() > 18f) {
            addCommand(SetModeCommand("walk"))
            addCommand(PoseAction(2))
            addCommand(RollUpState())
            addCommand(WaitDoorCommand())
            val moveCommand = createMoveCommand()
            // The move command is queued but disabled.
            moveCommand.enabled = false
            addCommand(moveCommand)
            addCommand(FinishCommand())
            return
        }
        addCommand(SetModeCommand("run"))
        addCommand(PoseAction(9))
        addCommand(PoseAction(3))
    }

    override fun onStart() {
        // Entry flag 1 places the character at 2 and shows the kite without the door and home-out
        // steps.
        if (hasEntryFlag(1)) {
            placeAt(2)
            addCommand(ShowKiteState())
        } else {
            addCommand(WaitDoorCommand())
            addCommand(Spawn())
            addCommand(ShowKiteState())
            addCommand(HomeOut())
        }
        addCommand(Turn(1))
        addCommand(UnrollState())
    }

    override fun dispose() {
        super.dispose()
        // Handles are cleared before the actors are disposed, so nothing later uses joints of
        // disposed bodies.
        joints.clear()
        for (actor in actors) {
            actor.dispose()
        }
        actors.clear()
    }

    /**
     * Attaches the rope actors to the kite as physics ropes: the main rope runs from the
     * object_l point to the kite's bottom point, the two free ropes hang from that point.
     */
    private fun attachRopes() {
        // Calling this while attached would add a second set of shapes and joints, so a repeat
        // call returns early.
        if (ropeDeployed) return
        ropeDeployed = true

        val h = kiteActor.content as Convex
        // A physics shape is added to the kite each time ropes attach. removeRopes takes it off
        // again with removeShape.
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val lower8 = getArmature().getPointWorldPosition("object_l")
        // The bottom diamond point is rotated by the kite's current angle, so the attach point
        // follows a tilted kite.
        val kiteAttachPoint = kiteActor.worldPositionXY.add(h.getPoints()[2].rotate(kiteActor.getRotation()))
        val r = ropeActor.content as Path
        // Spread the rope vertices evenly between object_l and the kite.
        for (i in 0 until 15) {
            // The divisor 14 puts vertex 0 on object_l and vertex 14 on the kite's bottom point.
            // Example: i 7 lies exactly halfway.
            r.getPoints()[i] = lower8.add(kiteAttachPoint.sub(lower8).mul(i / 14f))
        }

        ropeActor.setVisible(true)
        // The rope length is measured after the vertices are respread. It is therefore the
        // straight distance from object_l to the kite.
        joints.addAll(ropeActor.addRopeShape(r.getLength(), 0.1f, Vec2(0f, 10f), 0f, true, true))
        // Vertex 14 of the main rope is the end at the kite, so that is the one joined to the
        // kite's bottom point.
        kiteActor.addJointBall(ropeActor, 0, 14, h.getPoints()[2], Vec2(0f, 0f))

        (freeRopeActor1.content as Path).getPoints().fill(kiteAttachPoint)
        freeRopeActor1.setVisible(true)
        joints.addAll(freeRopeActor1.addRopeShape(r.getLength() * 2f, 0.1f, Vec2(0f, 18f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor1, 0, 0, h.getPoints()[2], Vec2(0f))

        (freeRopeActor2.content as Path).getPoints().fill(kiteAttachPoint)
        freeRopeActor2.setVisible(true)
        joints.addAll(freeRopeActor2.addRopeShape(r.getLength() * 2f, 0.1f, Vec2(0f, 12f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, h.getPoints()[2], Vec2(0f))
    }

    /**
     * Removes the physics shapes of all actors and hides the ropes.
     */
    private fun removeRopes() {
        // The handles are dropped before the shapes go, so applyJointLengthFactor touches nothing
        // afterward.
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        ropeDeployed = false
    }

    /**
     * Sets the length factor of every rope joint to [lengthFactor].
     */
    private fun applyJointLengthFactor(lengthFactor: Float) {
        val sim = PhysicsManager.getEngine().getWorld()
        for (joint in joints) {
            sim.setJointLengthFactor(joint, lengthFactor)
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (ropeDeployed) {
            // Apply wind force to the kite body.
            val w = getHost().getContext().getWindSpeed()
            val sim = PhysicsManager.getEngine().getWorld()
            sim.setWind(getLandscape().getPhysicsWorld().getHandle(), w * 50f, 0f)
            // Pin the rope's first body to the object_l point.
            val u = getArmature().getPointWorldPosition("object_l")
            // The physics step would otherwise let the rope's base drift. Re-pinning every update
            // keeps it on the object_l point as the armature animates.
            sim.setBodyPosition(ropeActor.getPhysicsBody()[0], u.coords()[0], u.coords()[1])

            // Apply torque to the kite based on its rotation wrapped to [-PI, PI).
            val angle = kiteActor.getRotation()
            // Shift by PI, take the remainder, then lift negatives by 2*PI, because Kotlin's %
            // keeps the sign of the dividend. Example: angle -4 gives (-0.858 % 6.283) = -0.858,
            // lifted to 5.425, minus PI is 2.283.
            val posAngle = ((angle + PI.toFloat()) % (2f * PI.toFloat())).let {
                if (it < 0f) it + 2f * PI.toFloat() else it
            } - PI.toFloat()
            // The torque is zero when the kite is tilted a quarter turn either way. Within that
            // range it pushes the angle away from upright toward PI/2. Beyond it, it pulls the
            // angle back. Example: posAngle 0.5 gives (1.571 - 0.5) * 90 = 96.4.
            val torque = sign(posAngle) * (PI.toFloat() / 2f - abs(posAngle)) * 90f
            kiteActor.applyTorque(torque)

        } else if (commandQueue.currentCommandType != RollUpState::class) {
            // Keep the kite at center_obj, tilted by the region's direction.
            val centerObj = getArmature().getPointWorldPosition("center_obj")
            kiteActor.worldX = centerObj.coords()[0]
            kiteActor.worldY = centerObj.coords()[1]
            kiteActor.worldZ = region.worldZ
            kiteActor.setRotation(TILT_LIMIT * -DirectionUtil.directionSign(region.direction))
        }

        // Sync all actors' color transforms with the region's.
        for (actor in actors) {
            ColorTransformUtils.copy(region.content.requestColorTransform(),
                actor.content.requestColorTransform())
        }
    }

    // ========================================================================
    // Internal states
    // ========================================================================

    /**
     * Rolls the ropes in over five seconds, removes them, then eases the kite back
     * to center_obj.
     */
    inner class RollUpState : ScriptCommand() {
        private val stateName = "rollUp"

        override fun describe() = stateName

        override fun update(dt: Float) {
            val timePull = 5.0f

            rollProgress += dt
            val progress = (rollProgress / timePull).coerceIn(0.0f, 1.0f)
            // This is the mirror of unrolling, with the factor going from 1 down to 0. Example: 1
            // s gives 0.8.
            applyJointLengthFactor(1f - progress)

            // Removal happens once, when the pull time has elapsed. ropeDeployed then turns false,
            // which starts the easing branch below on the same update.
            if (ropeDeployed && rollProgress >= timePull) {
                removeRopes()
            }

            var done = false
            if (!ropeDeployed) {
                val centerObj = getArmature().getPointWorldPosition("center_obj")
                val limitAngle = TILT_LIMIT * -DirectionUtil.directionSign(region.direction)

                // The decay factor depends on frame time, so the easing speed is independent of
                // frame rate. Example: dt 0.016 gives exp(-0.064) = 0.938, closing about 6% of the
                // gap per frame.
                val dumping = exp(-dt * 4f)
                kiteActor.worldX = centerObj.coords()[0] + (kiteActor.worldX - centerObj.coords()[0]) * dumping
                kiteActor.worldY = centerObj.coords()[1] + (kiteActor.worldY - centerObj.coords()[1]) * dumping
                kiteActor.setRotation(EaseUtil.interpolate(limitAngle, kiteActor.getRotation(), dumping))

                // The rotation test compares against 0, not limitAngle. With TILT_LIMIT at about
                // 0.698, the rotation settles there and still passes the 1-radian bound.
                done = abs(kiteActor.worldX - centerObj.coords()[0]) < 1f
                        && abs(kiteActor.worldY - centerObj.coords()[1]) < 1f
                        && abs(kiteActor.getRotation() - 0f) < 1f
            }
            // The result is computed before runUntil, so the lambda only reports this update's
            // outcome.
            runUntil(dt) { done }
        }

        override fun execute() {
            // rollProgress is shared with UnrollState, so each state resets it on entry.
            rollProgress = 0f
            getSkeletonAnimation().setAnimation(0, "stand", true)
        }
    }

    /**
     * Shows the kite actor.
     */
    inner class ShowKiteState : ScriptCommand() {
        private val stateName = "showKite"

        override fun describe() = stateName

        override fun execute() {
            kiteActor.setVisible(true)
            finish()
        }
    }

    /**
     * Attaches the ropes and lets them out over five seconds.
     */
    inner class UnrollState : ScriptCommand() {
        private val stateName = "unroll"

        override fun describe() = stateName

        override fun update(dt: Float) {
            val timePull = 5.0f

            rollProgress += dt
            val progress = (rollProgress / timePull).coerceIn(0.0f, 1.0f)
            // The factor rises linearly. Example: 2.5 s of 5 gives 0.5.
            applyJointLengthFactor(progress)
            val done = rollProgress >= timePull
            runUntil(dt) { done }
        }

        override fun execute() {
            rollProgress = 0f
            attachRopes()
            // A factor of 0 right after attaching starts the ropes fully drawn in. update then
            // lets them out to factor 1 over timePull.
            applyJointLengthFactor(0f)
            getSkeletonAnimation().setAnimation(0, "stand", true)
        }
    }


    companion object {
        /** Kite tilt angle, 40 degrees in radians. */
        val TILT_LIMIT = 0.6981317f
    }
}
