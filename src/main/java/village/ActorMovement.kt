/*
 * Moves a script-driven spine actor by keeping a velocity and writing world coordinates straight
 * onto the script's SpineActor. Each move call turns a force into a new velocity according to
 * inertiaMode, and clamps the vertical part at the ground. It then steps the actor horizontally in
 * image space, so its on-screen speed depends on how sharply it turns and on the camera scale at
 * its depth. approachVelocity is a simpler path that eases the horizontal velocity toward a target
 * and moves by it, and constrainToPath eases the actor back behind a boundary in one stretch of
 * the navigation points. Nearly every step throws IllegalStateException as soon as a vector or
 * coordinate stops being finite.
 */
package village

import geom.EaseUtil
import geom.Vec2
import geom.Vec3
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineObject
import kotlin.math.exp

class ActorMovement(private val script: ScriptSpineActor) {

    private val spine: SpineObject
        get() = script.spineObject

    /**
     * Extra vertical push added to the 200 of the next move call while inertiaEnabled is set; move
     * clears it on every call, so a value counts for one step only.
     */
    private var pendingBoost: Float = 0f
    /**
     * Components 0 and 2 are horizontal x and z, component 1 is vertical; move replaces the whole
     * vector, while the other methods change single components in place.
     */
    var velocity: Vec3 = Vec3(0f)
    var speed: Float = 2f
    /**
     * When true, move adds the vertical push and runs the vertical step with its ground clamp;
     * when false, worldY is left alone, but horizontal movement still runs.
     */
    var inertiaEnabled = true

    /** Switches the push of [inertiaEnabled] on or off (off: the actor sits still). */
    fun setEnabled(enabled: Boolean) {
        inertiaEnabled = enabled
    }

    fun setWalkEnabled(enabled: Boolean) = setEnabled(enabled)

    /** The actor's motion ([velocity]), as the scenes reset it. */
    val direction: Vec3
        get() = velocity

    val position: Vec3
        get() = velocity

    val rotation: Vec3
        get() = velocity

    fun offset(): Vec3 = velocity

    /** How hard forces pull the actor ([speed]). */
    fun getSpeedFactor(): Float = speed

    fun setSpeedFactor(factor: Float) {
        speed = factor
    }

    fun getSmoothTime(): Float = speed

    fun maxSpeed(): Float = speed

    /** Pushes the actor by [force] ([applyForce]). */
    fun approach(force: Vec2, delta: Float, maxSpeed: Float) = applyForce(force, delta, maxSpeed)

    fun moveBy(force: Vec2, delta: Float, maxSpeed: Float) = applyForce(force, delta, maxSpeed)

    /**
     * setDirectionMode and inertia set this class's inertiaMode, not the SpineActor's
     * directionMode.
     */
    fun setDirectionMode(mode: SpineActor.InertiaMode) {
        inertiaMode = mode
    }

    fun inertia(mode: SpineActor.InertiaMode) = setDirectionMode(mode)

    /** The scale of the actor ([SpineActor.defaultScale]). */
    var defaultScale: Float
        get() = physics.defaultScale
        set(value) {
            physics.defaultScale = value
        }

    /**
     * Brings the velocity's x and z toward [target] (x, z, in units per 1/60 s) at [rate] per
     * second for [dt] seconds, and moves the actor on by it.
     */
    fun approachVelocity(target: Vec2, rate: Float, dt: Float) {
        // k is the share of the gap closed in dt, independent of frame rate: rate 5 and dt 0.1
        // give k = 1 − e^−0.5 ≈ 0.39, so velocity x 0 with target 1 becomes about 0.39. Velocity
        // is in units per 1/60 s, hence the factor 60 below.
        val k = 1f - exp(-rate * dt)
        velocity.data[0] += (target.data[0] - velocity.data[0]) * k
        velocity.data[2] += (target.data[1] - velocity.data[2]) * k
        physics.worldX += velocity.data[0] * dt * 60f
        physics.worldZ += velocity.data[2] * dt * 60f
    }
    private val physics: SpineActor
        get() = script.spine

    /**
     * Adds the impulse to horizontal velocity divided by horizontal: impulse x 4 with horizontal 2
     * raises velocity x by 2; the vertical component is untouched.
     */
    fun applyImpulse(impulse: Vec2, horizontal: Float) {
        velocity.getData()[0] += impulse.getData()[0] / horizontal
        velocity.getData()[2] += impulse.getData()[1] / horizontal
    }

    /**
     * Acts only when the nav has points 9, 3 and 15 and the actor lies in the band between them;
     * there, an actor past boundaryZ − 1 loses its z velocity and is pulled back.
     */
    fun constrainToPath(delta: Float) {
        val nav = script.nav
        if (!nav.hasPoints(listOf(9, 3, 15))) return

        val rearPoint = nav.getPoint(9).getPosition()
        val curbPoint = nav.getPoint(3).getPosition()
        val frontPoint = nav.getPoint(15).getPosition()
        // The x band runs from 5 past the rear point up to the curb point; z must lie below the
        // midpoint of the front and rear points' second components.
        val roadNearLeft = physics.worldX > rearPoint.getData()[0] + 5f && physics.worldX < curbPoint.getData()[0]
        val roadNearRear = physics.worldZ < (frontPoint.getData()[1] + rearPoint.getData()[1]) / 2f
        if (!roadNearLeft || !roadNearRear) return

        val inertiaThresholdZ = VillageLandscape.getBoundaryZ() - 1f
        val driftZ = physics.worldZ
        if (!(driftZ > inertiaThresholdZ)) return

        // Ease the actor back behind the boundary
        velocity.getData()[2] = 0f
        // Keeps the threshold and shrinks only the overshoot by e^(−10·delta): 2 past it with
        // delta 0.1 leaves about 0.74.
        physics.worldZ = (inertiaThresholdZ +
            (driftZ - inertiaThresholdZ) *
                exp(-delta * 10f).toFloat())
    }

    fun applyForce(force: Vec2, delta: Float, maxSpeed: Float) {
        move(Vec3(force.getData()[0], 0f, force.getData()[1]), delta, maxSpeed)
    }

    /**
     * One step: validate, build the total force, derive velocity by inertiaMode, apply the
     * vertical step, then move horizontally through image space. A failed finite check throws
     * mid-step, possibly after some coordinates were already written.
     */
    fun move(force: Vec3, delta: Float, inMaxSpeed: Float) {
        if (!force.isFinite()) {
            throw IllegalStateException("Check failed.")
        } else {
            var maxSpeed = inMaxSpeed
            // maxSpeed is the step multiplier and never exceeds 0.1: a caller's 0.5 is used as
            // 0.1, a caller's 0.05 as is.
            if(maxSpeed > 0.1f) maxSpeed = 0.1f

            val worldPosition = script.worldPosition
            // The upward push is 200 plus pendingBoost only while inertiaEnabled; pendingBoost is
            // spent on the next line either way.
            val force2 = Vec3(0f, if(inertiaEnabled) pendingBoost + 200f else 0f, 0f)
            this.pendingBoost = 0f
            if (!worldPosition.isFinite()) {
                throw IllegalStateException("Check failed.")
            } else {
                var force3 = Vec3(force.getData()[0] + force2.getData()[0], force.getData()[1] + force2.getData()[1], force.getData()[2] + force2.getData()[2])
                val phys = inertiaMode
                when (phys) {
                    // Velocity becomes v + (F − 0.9·v·delta)·maxSpeed. For x: v 1, delta 0.5, F 2
                    // and maxSpeed 0.1 give 1.55 net force and a new v of 1.155.
                    SpineActor.InertiaMode.INERTIA -> {
                        val acceleration = Vec3(this.velocity.getData()[0] * delta, this.velocity.getData()[1] * delta, this.velocity.getData()[2] * delta)
                        val velocityWeight = Vec3(acceleration.getData()[0] * 0.9f, acceleration.getData()[1] * 0.9f, acceleration.getData()[2] * 0.9f)
                        force3 = Vec3(force3.getData()[0] - velocityWeight.getData()[0], force3.getData()[1] - velocityWeight.getData()[1], force3.getData()[2] - velocityWeight.getData()[2])
                        val accDelta = Vec3(force3.getData()[0] * maxSpeed, force3.getData()[1] * maxSpeed, force3.getData()[2] * maxSpeed)
                        this.velocity = Vec3(this.velocity.getData()[0] + accDelta.getData()[0], this.velocity.getData()[1] + accDelta.getData()[1], this.velocity.getData()[2] + accDelta.getData()[2])
                    }

                    SpineActor.InertiaMode.NO_INERTIA -> {
                        // Without inertia, velocity is just half the force and the previous value
                        // is forgotten: force x 3 gives velocity x 1.5.
                        this.velocity = Vec3(force3.getData()[0] * 0.5f, force3.getData()[1] * 0.5f, force3.getData()[2] * 0.5f)
                    }
                }

                if (!this.velocity.isFinite()) {
                    throw IllegalStateException("Check failed.")
                } else {
                    if (this.physics.slowSpeed > 1.0001f) {
                        val velocity = Vec2(this.velocity.getData()[0], this.velocity.getData()[2])
                        velocity.div(this.physics.slowSpeed)
                        if (!this.velocity.isFinite()) {
                            throw IllegalStateException("Check failed.")
                        }
                    }

                    if (this.inertiaEnabled) {
                        // groundY is the negated elevation here; worldY moves by vy·maxSpeed and,
                        // once it reaches or passes groundY, is set to it and the vertical
                        // velocity is zeroed in place.
                        val groundY = -this.script.getElevationAt(this.script.worldPosition)
                        this.physics.worldY = this.physics.worldY + this.velocity.getData()[1] * maxSpeed
                        if (this.physics.worldY >= groundY) {
                            this.physics.worldY = groundY
                            this.velocity.getData()[1] = 0f
                        }

                        if (!(Math.abs(this.physics.worldY) <= Float.MAX_VALUE)) {
                            throw IllegalStateException("Check failed.")
                        }
                    }

                    // Horizontal movement is skipped when the position's first component exceeds
                    // 10000 or its second is below 1e-6, and when the squared horizontal speed is
                    // at most 1e-6.
                    if (!(worldPosition.getData()[0] > 10000.0) && !(worldPosition.getData()[1] < 1.0E-6F)) {
                        var velocity: Vec2 = Vec2(this.velocity.getData()[0], this.velocity.getData()[2])
                        if (!(velocity.getData()[0] * velocity.getData()[0] + velocity.getData()[1] * velocity.getData()[1] <= 1.0E-6F)) {
                            velocity = Vec2(this.velocity.getData()[0], this.velocity.getData()[2])
                            val nextWorldPosition = worldPosition.plus(velocity.times(maxSpeed))
                            // The current and one-step-ahead positions are projected to image
                            // space; their normalized difference is the on-screen direction, and a
                            // projected step of squared length at most 1e-6 moves nothing.
                            val angularCoordinate = this.script.toImageSpace2d(worldPosition)

                            if (!angularCoordinate.isFinite()) {
                                throw IllegalStateException("Check failed.")
                            }

                            val nextAngularCoordinate = this.script.toImageSpace2d(nextWorldPosition)

                            if (!nextAngularCoordinate.isFinite()) {
                                throw IllegalStateException("Check failed.")
                            }

                            val distance = nextAngularCoordinate.minus(angularCoordinate)
                            if (!(distance.getData()[0] * distance.getData()[0] + distance.getData()[1] * distance.getData()[1] <= 1.0E-6F)) {
                                distance.normalize()

                                if (!distance.isFinite()) {
                                    throw IllegalStateException("Check failed.")
                                }

                                val angle: Float
                                val angleRange: Float
                                when (this.physics.directionMode) {
                                    SpineActor.DirectionMode.BY_DIRECTION -> {
                                        // 2·acos(|dx|) over π: moving straight sideways (|dx| 1)
                                        // gives ratio 0, straight up or down the screen (dx 0)
                                        // gives 1, and 45° (|dx| ≈ 0.707) gives 0.5.
                                        angle = kotlin.math.acos(Math.abs(distance.getData()[0]).toDouble()).toFloat() * 2f
                                        angleRange = 3.1415927f
                                    }
                                    SpineActor.DirectionMode.BY_ANIMATION -> {
                                        // checkNotNull throws IllegalStateException when track 0
                                        // has nothing playing; the angle range here is 90.
                                        val trackEntry = checkNotNull(spine.state.getCurrent(0))
                                        angle = Math.abs(this.physics.getAngleByTrack(trackEntry)).toFloat()
                                        angleRange = 90.0f
                                    }
                                }

                                val turnRatio = angle / angleRange

                                if (!(Math.abs(turnRatio) <= Float.MAX_VALUE)) {
                                    throw IllegalStateException("Check failed.")
                                }

                                val speed = this.physics.rotateSpeed
                                val turnRate = this.physics.turnRate
                                // turnRatio blends in two stages: over its first half rotateSpeed
                                // moves toward turnRate, over its second half that blend moves
                                // toward angleSpeed, with the two EaseUtil.progress values as
                                // weights.
                                val firstHalf = EaseUtil.progress(turnRatio, 0f, 0.5f)
                                val blendedSpeed = speed + (turnRate - speed) * firstHalf
                                val angleSpeed = this.physics.angleSpeed
                                val secondHalf = EaseUtil.progress(turnRatio, 0.5f, 1f)
                                val speedFactor = (blendedSpeed + (angleSpeed - blendedSpeed) * secondHalf) * this.script.landscapeView.getCamera().scaleAt(worldPosition.getData()[1])

                                val velocity2 = Vec2(this.velocity.getData()[0], this.velocity.getData()[2])

                                // Image-space step = speedFactor × horizontal speed × timeScale:
                                // speedFactor 2, velocity (3, 4) and timeScale 1 give 10, so with
                                // maxSpeed 0.1 the actor moves 1 image unit along the direction.
                                val newSpeed = speedFactor * Math.sqrt((velocity2.getData()[0] * velocity2.getData()[0] + velocity2.getData()[1] * velocity2.getData()[1]).toDouble()).toFloat() * this.script.timeScale

                                val step = newSpeed
                                if (!(Math.abs(step) <= Float.MAX_VALUE)) {
                                    throw IllegalStateException("Check failed.")
                                } else {
                                    val targetCoordinate = angularCoordinate.plus(distance.times(maxSpeed).times(step))

                                    if (!targetCoordinate.isFinite()) {
                                        throw IllegalStateException("Check failed.")
                                    }

                                    val targetPosition = this.script.imageToWorldSpace(targetCoordinate)
                                    if (!targetPosition.isFinite()) {
                                        throw IllegalStateException("Check failed.")
                                    }

                                    // The inverse-projected world x and z, shifted by
                                    // script.offset, become the new worldX and worldZ.
                                    val targetPosition2 = Vec2(targetPosition.getData()[0], targetPosition.getData()[2]).plus(this.script.offset)

                                    if (!targetPosition2.isFinite()) {
                                        throw IllegalStateException("Check failed.")
                                    }

                                    this.physics.worldX = targetPosition2.getData()[0]
                                    this.physics.worldZ = targetPosition2.getData()[1]

                                    if (!(Math.abs(this.physics.worldX) <= Float.MAX_VALUE)) {
                                        throw IllegalStateException("Check failed.")
                                    } else if (!(Math.abs(this.physics.worldZ) <= Float.MAX_VALUE)) {
                                        throw IllegalStateException("Check failed.")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Defaults to NO_INERTIA, so move sets velocity from the force alone until setDirectionMode or
     * inertia switches modes.
     */
    var inertiaMode: SpineActor.InertiaMode = SpineActor.InertiaMode.NO_INERTIA
}
