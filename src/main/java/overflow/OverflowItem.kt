/*
 * Plain row data filled in after construction. The @JvmField members read as public fields from
 * Java, while the two colours are Long properties reached through getters and setters.
 */
package overflow

/**
 * A row of the overflow menu: its [type] (0 regular, 1 separator, 3 "buy unlimited", 4 row with an
 * icon), texts, icon (by name) or emoji, and colours, -1 keeping the layout's own.
 */
class OverflowItem(@JvmField val type: Int, @JvmField val key: String?, @JvmField val title: String?) {
    @JvmField
    var summary: String? = null

    @JvmField
    var iconName: String? = null

    @JvmField
    var emoji: String? = null

    @JvmField
    var bold = false

    /** Keeps the icon's own colours instead of the theme's icon tint. */
    @JvmField
    var tintIcon = false

    /** ARGB, or -1. */
    var backgroundColor = -1L

    /** ARGB, or -1. */
    var textColor = -1L
}
