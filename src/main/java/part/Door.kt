/*
 * Data holder for a door: its animation names, its depth, a position set through setPosition, and
 * a DoorMotion. The motion's speed of 90 and priority of 0 stay until its setters change them.
 */
package part

import geom.Vec2
import node.Node

/**
 * A door of a scene, [name], at the point [node] of its layout: where it stands ([setPosition],
 * pixels), before what ([depth]), the animations it opens and closes with and how it moves
 * ([motion]).
 */
class Door(val node: Node, val name: String) {
    var openAnim = "open"
    var closeAnim = "close"
    var depth = 0
    /**
     * Created with the door and never replaced, so callers configure it in place.
     */
    val motion = DoorMotion()
    var position = Vec2(0f, 0f)
        private set

    fun setPosition(p: Vec2) {
        position = p
    }

    /** How a door swings: at [speed] (degrees a second), and which of two moves at once wins ([priority]). */
    class DoorMotion {
        var speed = 90f
            private set
        var priority = 0
            private set

        fun setSpeed(value: Float) {
            speed = value
        }

        fun setPriority(value: Int) {
            priority = value
        }
    }
}
