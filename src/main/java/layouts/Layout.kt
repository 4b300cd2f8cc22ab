/*
 * Holds a stage's UI state: a focus manager made with the layout, an overlay that starts null, and
 * a disposed flag that only dispose sets, doing nothing else.
 */
package layouts

import overlay.BasicOverlay
import rs.lib.mp.pixi.Stage
import ui.UiFocusManager

/** The layout root of a stage's user interface. */
class Layout(val stage: Stage) {
    private val focusManager = UiFocusManager()

    private var overlay: BasicOverlay? = null

    var isDisposed = false
        private set

    fun getFocusManager(): UiFocusManager = focusManager

    /** The overlay shown over the interface, if one is. */
    fun getOverlay(): BasicOverlay? = overlay

    fun setOverlay(value: BasicOverlay?) {
        overlay = value
    }

    fun dispose() {
        isDisposed = true
    }
}
