/*
 * Scales two text sizes by the UI scale: at 2, 32 and 48.
 */
package rs.lib.mp.ui

import text.TextStyle

/** The text styles of the HUD at a UI [scale]: [regular] for labels, [large] for popups. */
class FontStyles(scale: Float) {
    val regular = TextStyle(16 * scale)
    val large = TextStyle(24 * scale)
}
