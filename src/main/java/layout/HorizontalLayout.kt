/*
 * Lays visible children in one row, gap apart, aligned within the tallest child's height.
 */
package layout

import rs.lib.mp.pixi.DisplayObject

/** Places children left to right; [setVerticalAlign]: 0 top, 1 bottom, 2 middle of the row. */
class HorizontalLayout : Layout() {
    private var verticalAlign = 0

    fun setVerticalAlign(value: Int) {
        verticalAlign = value
    }

    override fun apply(children: List<DisplayObject>): FloatArray {
        val shown = shown(children)
        val rowHeight = shown.maxOfOrNull { heightOf(it) } ?: 0f
        var x = 0f
        for (child in shown) {
            child.x = x
            child.y = when (verticalAlign) {
                // Example: a row 40 high and a child 10 high give y 30 at the bottom and y 15 in
                // the middle; any value but 1 or 2 keeps the child at the top.
                1 -> rowHeight - heightOf(child)
                2 -> (rowHeight - heightOf(child)) / 2f
                else -> 0f
            }
            x += widthOf(child) + gap
        }
        // Drops the gap after the last child: widths 10, 10, 10 with gap 5 end at x 45, and 40 is
        // reported.
        return floatArrayOf(if (shown.isEmpty()) 0f else x - gap, rowHeight)
    }
}
