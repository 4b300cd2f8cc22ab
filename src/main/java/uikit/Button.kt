/*
 * The icon and padding setters call invalidate, and doLayout then places the icon and sizes the
 * button around it. styleName and readConflict are only stored for others to read.
 */
package uikit

import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DobUtil
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.ui.UiControl

/**
 * A button showing an icon inside its paddings, styled by [styleName]. A touch released on it
 * dispatches [onClick].
 */
open class Button : UiControl() {
    val onClick = Signal<Button>()

    var styleName: String? = null
        private set

    var readConflict: ReadConflict? = null
        private set

    private var icon: DisplayObject? = null
    private var horizontalPadding = 0f
    private var verticalPadding = 0f

    init {
        isInteractive = true
        onMotion.add { e: MotionEvent -> if (e.isUp) onClick.dispatch(this) }
    }

    fun setStyleName(value: String) {
        styleName = value
    }

    fun setReadConflict(value: ReadConflict) {
        readConflict = value
    }

    fun setIcon(value: DisplayObject) {
        // Only one icon is a child at a time, so the old one is removed first.
        icon?.let { removeChild(it) }
        icon = value
        addChild(value)
        invalidate()
    }

    fun setHorizontalPadding(value: Float) {
        horizontalPadding = value
        invalidate()
    }

    fun setVerticalPadding(value: Float) {
        verticalPadding = value
        invalidate()
    }

    override fun doLayout() {
        // Without an icon, the button's size is left as it was.
        val icon = icon ?: return
        icon.x = horizontalPadding
        icon.y = verticalPadding
        // A 24 × 24 icon with paddings 8 and 4 sits at (8, 4) in a 40 × 32 button.
        setSize(DobUtil.getWidth(icon) + 2 * horizontalPadding, DobUtil.getHeight(icon) + 2 * verticalPadding)
    }
}
