// Stands in for the native physics engine the stage steps on each frame; the app's physics scenes
// bring what more they need of it: bodies in the world's x-y plane (y down), joints that hold two
// of them at most a length apart, a wind that pushes them, gravity and torque. Plain Euler steps
// and a few passes over the joints, no collisions.
package engine

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/** The physics engine. */
object Engine {
    @get:JvmName("world")
    val world = World()

    fun getWorld(): World = world

    class World {
        val driver = Driver()

        /** The time the world was last stepped to, in ms of the stage's clock. */
        var time = 0L
            private set

        private var windX = 0f
        private var windY = 0f
        private var nextId = 1L
        private val bodies = LinkedHashMap<Long, Body>()
        private val joints = LinkedHashMap<Long, Joint>()

        /**
         * A body at ([x], [y]), of [mass]; the wind pushes it by [drag] (and lifts it by [lift]
         * times the wind's speed), [gravity] pulls it; [damping] slows it per second.
         */
        private class Body(var x: Float, var y: Float, val mass: Float, val drag: Float, val lift: Float, val gravity: Float, val damping: Float) {
            var vx = 0f
            var vy = 0f
            var angle = 0f
            var spin = 0f
            var torque = 0f
        }

        /** Body [a]'s point [ax], [ay] (turned with it) held at most [length] times the factor from body [b]'s. */
        private class Joint(val a: Long, val b: Long, val ax: Float, val ay: Float, val length: Float) {
            var factor = 1f
        }

        /** The world's handle, as the landscapes name it; there is one world. */
        fun getHandle(): Long = 1L

        fun createBody(x: Float, y: Float, mass: Float, drag: Float, lift: Float, gravity: Float, damping: Float): Long {
            val id = nextId++
            bodies[id] = Body(x, y, mass, drag, lift, gravity, damping)
            return id
        }

        fun removeBody(body: Long) {
            bodies.remove(body)
            joints.values.removeAll { it.a == body || it.b == body }
        }

        fun getBodyX(body: Long): Float = bodies.getValue(body).x

        fun getBodyY(body: Long): Float = bodies.getValue(body).y

        fun getBodyAngle(body: Long): Float = bodies.getValue(body).angle

        /** Puts [body] at ([x], [y]), at rest. */
        fun setBodyPosition(body: Long, x: Float, y: Float) {
            val b = bodies[body] ?: return
            b.x = x
            b.y = y
            b.vx = 0f
            b.vy = 0f
        }

        fun setBodyAngle(body: Long, angle: Float) {
            bodies[body]?.angle = angle
        }

        /** Turns [body] by [torque] over the next step. */
        fun applyTorque(body: Long, torque: Float) {
            bodies[body]?.torque = torque
        }

        /** Holds [a]'s point ([ax], [ay]) and [b] at most [length] apart. */
        fun createJoint(a: Long, b: Long, ax: Float, ay: Float, length: Float): Long {
            val id = nextId++
            joints[id] = Joint(a, b, ax, ay, length)
            return id
        }

        /** The joint holds its bodies [factor] times its length apart: 0 draws them together. */
        fun setJointLengthFactor(joint: Long, factor: Float) {
            joints[joint]?.factor = factor
        }

        /** The wind of the world [handle], in the world's units per second. */
        fun setWind(handle: Long, x: Float, y: Float) {
            windX = x
            windY = y
        }

        private fun step(dt: Float) {
            if (dt <= 0f) return
            for (b in bodies.values) {
                val speed = sqrt(windX * windX + windY * windY)
                b.vx += ((windX - b.vx) * b.drag) / b.mass * dt
                b.vy += ((windY - b.vy) * b.drag + b.lift * speed + b.gravity * b.mass) / b.mass * dt
                val k = exp(-b.damping * dt)
                b.vx *= k
                b.vy *= k
                b.x += b.vx * dt
                b.y += b.vy * dt
                b.spin = (b.spin + b.torque / b.mass * dt) * k
                b.angle += b.spin * dt
                b.torque = 0f
            }
            repeat(8) {
                for (j in joints.values) {
                    val a = bodies[j.a] ?: continue
                    val b = bodies[j.b] ?: continue
                    val px = a.x + j.ax * cos(a.angle) - j.ay * sin(a.angle)
                    val py = a.y + j.ax * sin(a.angle) + j.ay * cos(a.angle)
                    val dx = b.x - px
                    val dy = b.y - py
                    val d = sqrt(dx * dx + dy * dy)
                    val max = j.length * j.factor
                    if (d <= max || d < 1e-6f) continue
                    val wa = 1f / a.mass
                    val wb = 1f / b.mass
                    val c = (d - max) / d / (wa + wb)
                    a.x += dx * c * wa
                    a.y += dy * c * wa
                    b.x -= dx * c * wb
                    b.y -= dy * c * wb
                }
            }
        }

        inner class Driver {
            /** Steps the world to [time] by [dtSec] seconds. */
            fun updateWorld(time: Long, dtSec: Float) {
                this@World.time = time
                step(dtSec)
            }
        }
    }
}
