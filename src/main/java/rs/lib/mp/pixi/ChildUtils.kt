/*
 * Attaches or detaches a child by comparing its parent with the container, so repeating a call
 * changes nothing.
 */
package rs.lib.mp.pixi

/** Attaching and detaching children. */
object ChildUtils {
    /**
     * Puts [child] in [container] when [attached] (at [index], or last when -1), else takes it out;
     * nothing happens when it already is where asked.
     */
    fun setAttached(container: DisplayObjectContainer, child: DisplayObject, attached: Boolean, index: Int = -1) {
        // Detaching a child that another container holds leaves it where it is.
        if (attached == (child.parent === container)) return
        when {
            !attached -> container.removeChild(child)
            index == -1 -> container.addChild(child)
            else -> container.addChildAt(child, index)
        }
    }
}
