package text

import rs.lib.mp.pixi.DisplayObject

/**
 * A display object showing lines of text in a [TextStyle]. Its size, before its own scale, comes
 * from fixed glyph metrics: a glyph is [ADVANCE] of the font size wide, a line [LINE_HEIGHT] of it
 * high, the widest line giving the width.
 */
class TextField(private val style: TextStyle) : DisplayObject() {
    private var text = ""

    /** The colour the glyphs are multiplied by, as 0xRRGGBB. */
    private var multColor = 0xFFFFFF

    /** How the lines are aligned: 0 left, 1 right, 2 centre. */
    private var alignment = 0

    fun getStyle(): TextStyle = style

    fun setText(value: String) {
        text = value
    }

    fun setMultColor(value: Int) {
        multColor = value
    }

    fun setAlignment(value: Int) {
        alignment = value
    }

    fun getWidth(): Float = (text.lines().maxOf { it.length } * ADVANCE * style.getFontSize())

    fun getHeight(): Float = text.lines().size * LINE_HEIGHT * style.getFontSize()

    companion object {
        const val ADVANCE = 0.55f
        const val LINE_HEIGHT = 1.2f
    }
}
