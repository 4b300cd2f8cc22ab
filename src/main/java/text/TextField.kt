package text

import rs.lib.mp.pixi.DisplayObject

/**
 * A line of [text] written as [data] says, in its colour; its size is the text's, taking each
 * glyph as 0.6 of the font's size wide. The GPU layer draws nothing here.
 */
class TextField(private val data: SymbolData) : DisplayObject() {
    var text = ""

    val width: Float
        get() = text.length * data.size * 0.6f

    val height: Float
        get() = data.size.toFloat()
}
