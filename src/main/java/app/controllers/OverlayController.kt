/*
 * Open for subclasses; the active overlay starts out null.
 */
package app.controllers

/** Shows overlays (tips, promos) over the window, one at a time: [getActive] is the one shown. */
open class OverlayController {
    private var active: Any? = null

    fun getActive(): Any? = active
}
