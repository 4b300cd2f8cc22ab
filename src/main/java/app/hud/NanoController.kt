/*
 * Holds two layout values that the screen sets and reads back. Both start at zero, and nothing
 * checks their range.
 */
package app.hud

/** Where the debug panel of the nano monitor goes: [topMargin] down, [panelWidth] wide. */
class NanoController {
    var topMargin = 0f
        private set
    var panelWidth = 0
        private set

    fun setTopMargin(value: Float) {
        topMargin = value
    }

    fun setPanelWidth(value: Int) {
        panelWidth = value
    }
}
