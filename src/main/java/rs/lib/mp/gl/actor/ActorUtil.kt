/*
 * Computes depth with depthOf() and inserts an object into a container at the index that keeps
 * farther children first.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Depth ordering of display objects. An object's depth is its pseudoZ, or for an actor without
 * one, its worldZ; greater is farther. Children are drawn in order, so farther ones come first.
 */
object ActorUtil {
    @JvmStatic
    fun depthOf(ob: DisplayObject): Float {
        val z = ob.pseudoZ
        // A non-actor without a pseudoZ stays NaN.
        return if (z.isNaN() && ob is Actor) ob.worldZ else z
    }

    /**
     * Adds [ob] to [parent] (or moves it there) just before the first other child that is nearer
     * than it, so it is drawn over the farther children and under the nearer; children without a
     * depth are passed over. With no nearer child it goes on top. An object already in its place
     * is left alone.
     */
    @JvmStatic
    fun addSorted(parent: DisplayObjectContainer, ob: DisplayObject) {
        val z = depthOf(ob)
        val others = parent.children.filter { it !== ob }
        // NaN never compares less, so children with NaN depth are passed over, and an object with
        // NaN depth goes on top. Example: sibling depths 10, 5, 2 and z 4 give index 2, so the
        // order becomes 10, 5, 4, 2.
        val nearer = others.indexOfFirst { depthOf(it) < z }
        val index = if (nearer == -1) others.size else nearer
        if (ob.parent === parent) {
            // Indexes count only the other children, which matches ob's own index once it has been
            // removed.
            if (parent.children.indexOf(ob) == index) return
            parent.removeChild(ob)
        }
        parent.addChildAt(ob, index)
    }
}
