/*
 * A FilledRect with size setters that take either two floats or two ints, the ints converted to
 * floats.
 */
package rs.lib.mp.pixi

/** A box filled with one colour, as the HUD's glass and strips are. */
class ColorBox : FilledRect() {
    fun setSize(width: Float, height: Float) {
        setWidth(width)
        setHeight(height)
    }

    fun resize(width: Int, height: Int) = setSize(width.toFloat(), height.toFloat())
}
