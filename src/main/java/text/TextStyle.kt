/*
 * Holds a fixed font size that TextField multiplies its glyph metrics by.
 */
package text

/** How a [TextField] draws its text: the font size, in pixels. */
class TextStyle(private val fontSize: Float) {
    fun getFontSize(): Float = fontSize
}
