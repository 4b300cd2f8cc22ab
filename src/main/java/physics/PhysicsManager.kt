/*
 * Hands out the Engine object, the single point through which scenes reach physics.
 */
package physics

import engine.Engine

/** Where the scenes reach the physics engine. */
object PhysicsManager {
    fun getEngine(): Engine = Engine
}
