/*
 * Places a landscape actor on screen from its world position and ties it to physics bodies. Each
 * tick runs the base actor tick, then copies the bodies' positions onto the actor or its path.
 * updatePosition projects the world position through the view's camera and scale, sets the
 * content's scale and re-sorts the actor by depth when asked. Shapes must be added before torque
 * or joints are applied, because both index the body list.
 */
package yo.lib.mp.gl.landscape.actor

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import context.Ticker
import geom.Vec2
import geom.Vec3
import nav.DirectionUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorUtil
import engine.Engine
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * An actor of a landscape's world: its world position goes to the screen through the view's
 * camera, and its content is drawn at the camera's scale for its depth (times the view's scale).
 * A depth of 0 or less is not shown, so the actor keeps its place until it has one. With
 * [zOrderUpdateEnabled] it keeps its depth order among its siblings as it moves. It plays as its
 * landscape plays.
 */
open class LandscapeActor(val landscapeView: ActorView, content: DisplayObject) :
    Actor(content, landscapeView.landscape.isPlay) {
    val landscape: Landscape
        get() = landscapeView.landscape

    val context: LandscapeContext
        get() = landscape.context

    /** The frame ticker of the renderer the actor is drawn by, once it is loaded. */
    var ticker: Ticker? = null

    /** The scale the content is drawn at. */
    var screenScale = 1f
        private set

    /** Re-sorts the actor among its siblings by depth when it moves. */
    var zOrderUpdateEnabled = false

    /** The actor's bounds on the screen, as a subclass measures them: left edge, width, height. */
    var xLeft = 0f
    var width = 0f
    var height = 0f

    /**
     * With worldZ 500 and 50 pixels per meter, the actor is 10 m away.
     */
    val distanceMeters: Float
        get() = worldZ / landscapeView.projection.pixelsPerMeter

    /**
     * The getter builds a new Vec2, so changing the returned vector does not move the actor; the
     * setter copies both components.
     */
    var worldPositionXY: Vec2
        get() = Vec2(worldX, worldY)
        set(value) {
            worldX = value.data[0]
            worldY = value.data[1]
        }

    /**
     * The world x, at depth [z], where the actor is just out of the view on the side [direction]
     * (1 left, 2 right): the view's edge there, one actor width further out.
     */
    fun getOffViewportWorldX(direction: Int, z: Float = worldZ): Float {
        // The view's left edge (x 0) or right edge (its width) is converted to the parent's local
        // x, then pushed out by one actor width on that side.
        val edge = requireParent().globalToLocal(Vec2(if (direction == 1) 0f else landscapeView.width, 0f)).data[0]
        // Dividing by the view's scale turns the parent's x into camera image space, which the
        // camera then maps to world x at depth z.
        val imageX = (edge + DirectionUtil.sign(direction) * width) / landscapeView.scale
        return landscapeView.camera.imageToWorldX(imageX, z)
    }

    /** 0: the world goes through the camera; 1: the actor's place is its parent's space (px, y down). */
    private var coordinateSpace = 0

    fun setCoordinateSpace(space: Int) {
        // The new space takes effect at the next updatePosition.
        coordinateSpace = space
    }

    /** The actor's bodies in the physics world ([Engine.world]), and the joints it made. */
    private val bodies = ArrayList<Long>()
    private val joints = ArrayList<Long>()

    fun getPhysicsBody(): List<Long> = bodies

    /**
     * Gives the actor a body of its shape, at its place: of [mass], taken by the wind by [drag],
     * lifted by [lift] times the wind's speed, pulled down by [gravity], slowed by [damping] per
     * second, turning about the point [pivotY] below its origin.
     */
    fun addConvexShape(mass: Float, drag: Float, gravity: Float, damping: Float, lift: Float, pivotY: Float) {
        // The body is placed at worldY plus pivotY. The world call takes lift before gravity and
        // damping, which is a different order from this method's parameters.
        bodies.add(Engine.world.createBody(worldX, worldY + pivotY, mass, drag, lift, gravity, damping))
    }

    /**
     * Makes the actor's path (its content) a rope of [length]: a body of [mass] at each point,
     * pulled by [force] if [weighted], taken by the wind by [drag]; its first body held where it
     * is put if [pinned]. The joints between the bodies.
     */
    fun addRopeShape(length: Float, mass: Float, force: Vec2, drag: Float, weighted: Boolean, pinned: Boolean = false): List<Long> {
        val points = (content as Path).getPoints()
        val made = ArrayList<Long>()
        for ((i, p) in points.withIndex()) {
            // When pinned, the first body gets mass 1e6 in place of mass.
            val m = if (pinned && i == 0) 1e6f else mass
            // Weighted bodies take force's y as their gravity. Every rope body has zero lift and
            // damping 1.
            bodies.add(Engine.world.createBody(p.data[0], p.data[1], m, drag, 0f, if (weighted) force.data[1] else 0f, 1f))
            // Each joint's length is the rope length divided by the number of gaps; for example,
            // length 90 across 4 points gives 30. A single point makes no joints, so the division
            // never runs.
            if (i > 0) made.add(Engine.world.createJoint(bodies[i - 1], bodies[i], 0f, 0f, length / (points.size - 1)))
        }
        joints.addAll(made)
        // Returns only the joints made by this call, while the actor's own list keeps all of them.
        return made
    }

    /**
     * Joins the point [anchor] of body [index] to body [otherIndex] of [other], at most the length
     * of [otherAnchor] apart (a rope's bodies are points: a zero one holds them together).
     */
    fun addJointBall(other: LandscapeActor, index: Int, otherIndex: Int, anchor: Vec2, otherAnchor: Vec2) {
        // Throws IndexOutOfBoundsException when either body has not been made yet.
        joints.add(Engine.world.createJoint(bodies[index], other.bodies[otherIndex], anchor.data[0], anchor.data[1], otherAnchor.length()))
    }

    /** Takes the actor's bodies and joints out of the physics world. */
    fun removeShape() {
        for (body in bodies) Engine.world.removeBody(body)
        // With the list empty, followBodies stops moving the actor, which keeps its last position.
        bodies.clear()
        joints.clear()
    }

    fun applyTorque(torque: Float) {
        // Needs a body: with none, bodies[0] throws IndexOutOfBoundsException.
        Engine.world.applyTorque(bodies[0], torque)
    }

    /** The actor follows its bodies: a path takes their places as its points, a shape the first's place and turn. */
    private fun followBodies() {
        if (bodies.isEmpty()) return
        val path = content as? Path
        if (path != null) {
            // Point i takes the position of body i. A shape with several bodies follows only its
            // first.
            for ((i, body) in bodies.withIndex()) {
                path.getPoints()[i] = Vec2(Engine.world.getBodyX(body), Engine.world.getBodyY(body))
            }
        } else {
            worldX = Engine.world.getBodyX(bodies[0])
            worldY = Engine.world.getBodyY(bodies[0])
            rotation = Engine.world.getBodyAngle(bodies[0])
        }
    }

    override fun tick(groundDelta: Long) {
        super.tick(groundDelta)
        // Following after the base tick means the bodies' positions set the actor's place for this
        // frame.
        followBodies()
    }

    /** Moves the actor along its depth so it shows at [x] in its parent. */
    fun setScreenX(x: Float) {
        // The inverse of updatePosition's projection at the current depth; for example, with view
        // scale 2, x 400 becomes image x 200.
        worldX = landscapeView.camera.imageToWorldX(x / landscapeView.scale, worldZ)
    }

    /** The actor's width on the screen. */
    fun getScreenWidth(): Float = width

    override fun updatePosition() {
        if (coordinateSpace == 1) {
            // In parent space the world values are used as the position directly; depth, scale and
            // sorting are skipped.
            x = worldX
            y = worldY
            return
        }
        // Returning here leaves the last position and scale in place.
        if (worldZ <= 0f) return
        val camera = landscapeView.camera
        val scale = landscapeView.scale
        val image = camera.worldToImage(Vec3(worldX, worldY, worldZ))
        x = image.x * scale
        y = image.y * scale
        // The camera's scale at the depth times the view's scale; for example, 0.5 at the depth
        // with view scale 2 gives content scale 1.
        screenScale = camera.scaleAt(worldZ) * scale
        content.scaleX = screenScale
        content.scaleY = screenScale
        updateDirection()
        val parent = parent
        if (zOrderUpdateEnabled && parent != null) ActorUtil.addSorted(parent, this)
    }

    companion object {
        /** [actor]'s world x just out of the view on the side [direction] ([getOffViewportWorldX]). */
        fun getOffViewportWorldX(actor: LandscapeActor, direction: Int): Float = actor.getOffViewportWorldX(direction)
    }
}
