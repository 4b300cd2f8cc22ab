/*
 * Lays its children out on demand: adding or removing a child marks it invalid, and validate then
 * lays them out.
 */
package rs.lib.mp.ui

import layout.Layout
import rs.lib.mp.pixi.DisplayObject

/** A control whose children [layout] places; auto-sized, it takes the size they fill. */
class UiContainer(val layout: Layout) : UiControl() {
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidate()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidate()
    }

    override fun doLayout() {
        // Children are validated first, so their own sizes are settled before the layout measures
        // them.
        for (child in children) (child as? UiControl)?.validate()
        val size = layout.apply(children)
        if (isAutoSize) setSize(size[0], size[1])
    }
}
