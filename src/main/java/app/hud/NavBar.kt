/*
 * update only calls validate on the bar.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The bar that leads through the content while it is not ready, in view mode 2. */
class NavBar : UiControl() {
    fun update() {
        validate()
    }
}
