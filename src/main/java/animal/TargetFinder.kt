/*
 * Picks a random waypoint ahead of the actor, in its facing direction, with Z on the line toward a
 * target. It returns null when speed is zero, when the target is under 250 units away in X, or
 * when the drawn distance overshoots.
 */
package animal

import kotlin.math.abs
import kotlin.math.max
import nav.DirectionUtil
import rs.lib.mp.gl.actor.GlActor
import util.RandomUtil
import village.ScriptSpineActor
import village.ScriptTarget

class TargetFinder(private val script: ScriptSpineActor) {
    private var speed = 0.1f
    val actor: GlActor
        get() = script.actor

    fun findTarget(target: ScriptTarget): ScriptTarget? {
        if (speed == 0f) return null
        val x0 = actor.worldX
        val z0 = actor.worldZ
        val x1 = target.navX((actor.script as ScriptSpineActor).nav, actor.direction)
        val z1 = target.resolveZ(actor.script as ScriptSpineActor)
        val dx = x1 - x0
        val minDistance = 250f
        if (abs(dx) < minDistance) return null
        // With speed 0.1, maxDistance is 2000, so distance falls in [50, 2000); for dx 1000, a
        // draw of 0.5 gives 1025 and returns null.
        val maxDistance = if (speed > 0.01f) 200f / speed else 1000f
        val closest = max(0f, maxDistance - 50f)
        val distance = closest * RandomUtil.random.nextFloat() + 50f
        if (distance > abs(dx)) return null
        val x = x0 + DirectionUtil.sign(actor.direction) * distance
        // z on the line between the actor and the target
        val z = if (z0 != z1) {
            // For z0 0, z1 100, dx 1000 and x 500 past x0, z is 50.
            z0 + (x - x0) * (z1 - z0) / dx
        } else {
            z0
        }
        val result = ScriptTarget(x, z)
        result.isCollidable = true
        result.isReachable = true
        return result
    }
}
