/*
 * Holds a tips control that starts hidden and a flag that starts off; the code here only reads
 * them.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The tips shown over the landscape to new users, when enabled. */
class TipsController {
    private val view = UiControl().apply { isVisible = false }
    private var enabled = false

    fun isTipsEnabled(): Boolean = enabled

    fun tipsView(): UiControl = view
}
