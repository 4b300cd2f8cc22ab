// Stands in for the native physics engine the stage steps on each frame; the app's physics scenes
// bring what more they need of it.
package engine

/** The physics engine. */
object Engine {
    val world = World()

    class World {
        val driver = Driver()

        /** The time the world was last stepped to, in ms of the stage's clock. */
        var time = 0L
            private set

        inner class Driver {
            /** Steps the world to [time] by [dtSec] seconds. */
            fun updateWorld(time: Long, dtSec: Float) {
                this@World.time = time
            }
        }
    }
}
