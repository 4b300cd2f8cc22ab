/*
 * Stacks visible children in one column at x 0, gap apart, and reports the widest child's width
 * and the height without the trailing gap (0 when none are shown).
 */
package layout

import rs.lib.mp.pixi.DisplayObject

/** Places children top to bottom at the left. */
class VerticalLayout : Layout() {
    override fun apply(children: List<DisplayObject>): FloatArray {
        val shown = shown(children)
        var y = 0f
        for (child in shown) {
            child.x = 0f
            child.y = y
            y += heightOf(child) + gap
        }
        return floatArrayOf(shown.maxOfOrNull { widthOf(it) } ?: 0f, if (shown.isEmpty()) 0f else y - gap)
    }
}
