/*
 * Base for layouts that set their children's x and y: subclasses skip hidden children through
 * shown, measure with DobUtil and space children by gap, which is 0 until setGap is called.
 */
package layout

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DobUtil

/** Places the visible children of a container one after another, [gap] apart. */
abstract class Layout {
    private var gapValue = 0f

    protected val gap: Float
        get() = gapValue

    fun setGap(value: Float) {
        gapValue = value
    }

    /** Places [children] and returns the width and height they fill. */
    abstract fun apply(children: List<DisplayObject>): FloatArray

    protected fun shown(children: List<DisplayObject>) = children.filter { it.isVisible }

    protected fun widthOf(ob: DisplayObject) = DobUtil.getWidth(ob)

    protected fun heightOf(ob: DisplayObject) = DobUtil.getHeight(ob)
}
