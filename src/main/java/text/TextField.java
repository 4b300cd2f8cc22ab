/*
 * Stores a text, a style and a wrap width, and works out its size from them on every call.
 * getWidth takes the widest line, capped at maxWidth, and getHeight counts wrapped rows. Setters
 * only store their values, and nothing is cached.
 */
package text;

import rs.lib.mp.pixi.DisplayObject;

/**
 * A display object showing lines of text in a {@link TextStyle}. Its size, before its own scale,
 * comes from fixed glyph metrics: a glyph is ADVANCE of the font size wide, a line LINE_HEIGHT of
 * it high, the widest line giving the width. The GPU layer draws nothing here.
 */
public class TextField extends DisplayObject {
    public static final float ADVANCE = 0.55f;
    public static final float LINE_HEIGHT = 1.2f;

    private TextStyle style;
    private String text = "";

    /** The colour the glyphs are multiplied by, as 0xRRGGBB. */
    private int multColor = 0xFFFFFF;

    /** How the lines are aligned: 0 left, 1 right, 2 centre. */
    private int alignment = 0;

    public TextField(TextStyle style) {
        this.style = style;
    }

    /** Written as [data] says: its size is the font size. */
    public TextField(SymbolData data) {
        // Only the data's size becomes the font size; its font is not read.
        this(new TextStyle(data.getSize()));
    }

    public TextStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value;
    }

    public void setMultColor(int value) {
        multColor = value;
    }

    public void setAlignment(int value) {
        alignment = value;
    }

    public float getWidth() {
        int widest = 0;
        // Splitting with limit -1 keeps trailing empty lines, so "a\n" is two lines, and an empty
        // text is one empty line.
        for (String line : text.split("\n", -1)) widest = Math.max(widest, line.length());
        // E.g. "Hello" at font size 20 is 5 × 0.55 × 20 = 55 wide, or maxWidth if that is smaller.
        return Math.min(widest * ADVANCE * style.getFontSize(), maxWidth);
    }

    public float getHeight() {
        int lines = 0;
        for (String line : text.split("\n", -1)) {
            // Each line takes at least one row, and more when it is wider than maxWidth: 55 px
            // under a maxWidth of 30 is ceil(1.83) = 2 rows. With the default infinite maxWidth,
            // every line is one row.
            lines += Math.max(1, (int) Math.ceil(line.length() * ADVANCE * style.getFontSize() / maxWidth));
        }
        // Two rows at font size 20 give 2 × 1.2 × 20 = 48.
        return lines * LINE_HEIGHT * style.getFontSize();
    }

    /** Lines wider than [value] wrap. */
    private float maxWidth = Float.POSITIVE_INFINITY;

    public void setMaxWidth(float value) {
        maxWidth = value;
    }

    public void setStyle(TextStyle value) {
        style = value;
    }
}
