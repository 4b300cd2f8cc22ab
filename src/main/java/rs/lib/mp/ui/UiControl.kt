/*
 * Holds a control's size, auto-size and focus flags and a dirty flag: setSize and setAutoSize mark
 * the control invalid, and validate runs doLayout only when it is. Focus changes are passed to the
 * stage's focus manager when one is reachable.
 */
package rs.lib.mp.ui

import rs.core.event.Event
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sizable

/**
 * A control of the HUD kit: a display container with a size of its own, laid out lazily. A change
 * of size or content [invalidate]s it; [validate] then runs [doLayout] once. While auto-sized, the
 * layout sets the size; else it is the size given. [onSizeChange] tells when the size changed.
 */
open class UiControl : DisplayObjectContainer(), Sizable {
    val onSizeChange = Signal<Event>()

    /**
     * Another name for onSizeChange; both give the same signal.
     */
    val onResize: Signal<Event>
        get() = onSizeChange

    private var sizeWidth = 0f
    private var sizeHeight = 0f

    override val width: Float
        get() = sizeWidth
    override val height: Float
        get() = sizeHeight

    var isAutoSize = false
        private set

    var isFocusable = false
        private set

    private var focused = false

    private var isInvalid = true

    fun setAutoSize(value: Boolean) {
        isAutoSize = value
        invalidate()
    }

    fun setFocusable(value: Boolean) {
        isFocusable = value
    }

    fun isFocused(): Boolean = focused

    /** On the stage one control at most has the focus ([ui.UiFocusManager]): focusing this takes it from the other. */
    fun setFocused(value: Boolean) {
        if (focused == value) return
        focused = value
        // Without a stage, layout or focus manager only the flag changes.
        val manager = stage?.getLayout()?.getFocusManager() ?: return
        if (value) {
            (manager.focused as? UiControl)?.setFocused(false)
            manager.focused = this
        } else if (manager.focused === this) {
            manager.focused = null
        }
    }

    override fun setSize(width: Float, height: Float) {
        // Equal sizes return early, with no invalidation and no event.
        if (sizeWidth == width && sizeHeight == height) return
        sizeWidth = width
        sizeHeight = height
        invalidate()
        onSizeChange.dispatch(Event("sizeChange"))
    }

    /**
     * Keeps the current height; setHeight below keeps the current width.
     */
    override fun setWidth(width: Float) = setSize(width, height)

    override fun setHeight(height: Float) = setSize(width, height)

    fun invalidate() {
        isInvalid = true
    }

    fun validate() {
        if (!isInvalid) return
        // Cleared before doLayout, so a setSize made inside it marks the control invalid again;
        // the next validate lays out once more and, the size being equal, settles.
        isInvalid = false
        doLayout()
    }

    /** Places the children; the base places nothing. */
    protected open fun doLayout() {
    }
}
