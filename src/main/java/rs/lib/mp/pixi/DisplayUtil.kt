/*
 * Helpers that walk the display tree: down a slash-separated name path from a container, up
 * through parents to test containment, height at unit scale, and adding or removing a child by a
 * visibility flag.
 */
package rs.lib.mp.pixi

/** Lookups in the display tree. */
object DisplayUtil {
    /**
     * The child of [container] named [path], or null; a path "a/b" names child "b" of child "a".
     */
    @JvmStatic
    fun findChild(container: DisplayObjectContainer, path: String): DisplayObject? {
        var found: DisplayObject = container
        for (name in path.split('/')) {
            // Each segment is looked up in the object found so far; a missing name, or a segment
            // below an object that is no container, gives null, as for "a/b" when a is no
            // container.
            found = (found as? DisplayObjectContainer)?.getChildByName<DisplayObject>(name) ?: return null
        }
        return found
    }

    /** The height [ob] has at a y scale of 1, in its parent's units. */
    @JvmStatic
    fun baseScaleY(ob: DisplayObject): Float = DobUtil.getHeight(ob) / ob.scaleY

    /** Whether [ob] is [container] or lies inside it. */
    @JvmStatic
    fun contains(container: DisplayObject, ob: DisplayObject): Boolean {
        var o: DisplayObject? = ob
        // Climbs parents by identity until it meets container or passes the root, so an object
        // counts as inside itself.
        while (o != null && o !== container) o = o.parent
        return o != null
    }

    /** Puts [child] in [container] at [index] when [visible], else takes it out. */
    @JvmStatic
    fun setChildVisible(container: DisplayObjectContainer, child: DisplayObject, visible: Boolean, index: Int) {
        if (visible) {
            // An object already in container stays where it is; index is used only when the child
            // is added.
            if (child.parent !== container) container.addChildAt(child, index)
        } else if (child.parent === container) {
            container.removeChild(child)
        }
    }
}
