package rs.lib.mp.pixi

/**
 * Sizes of display objects in their parent's units: a [Sizable] one's or a [FilledRect]'s own
 * size, else the extent of its children (from the leftmost child's place to the furthest right
 * edge) times its scale.
 */
object DobUtil {
    fun getWidth(dob: DisplayObject): Float {
        if (dob is Sizable) return dob.width
        if (dob is FilledRect) return dob.width
        val children = (dob as? DisplayObjectContainer)?.children
        if (children.isNullOrEmpty()) return 0f
        return dob.scaleX * (children.maxOf { it.x + getWidth(it) } - children.minOf { it.x })
    }

    fun getHeight(dob: DisplayObject): Float {
        if (dob is Sizable) return dob.height
        if (dob is FilledRect) return dob.height
        val children = (dob as? DisplayObjectContainer)?.children
        if (children.isNullOrEmpty()) return 0f
        return dob.scaleY * (children.maxOf { it.y + getHeight(it) } - children.minOf { it.y })
    }
}
