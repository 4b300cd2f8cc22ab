/*
 * Shows one localized text field and turns a released touch into an onTap dispatch. Layout sizes
 * the panel to its label and makes the whole area take touches. update must run after the panel
 * moves, so that the label keeps the anchor y in the parent's coordinates.
 */
package app.hud

import app.AppView
import i18n.Localizer
import rs.core.event.Signal
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.TextureBounds
import rs.lib.mp.ui.UiControl
import text.TextField
import kotlin.math.max

/**
 * The info flow panel of [view]'s HUD: a [label] of weather facts in its font size; a touch
 * released on it dispatches [onTap]. Its label stays at the anchor y.
 */
class FlowPanel(val view: AppView) : UiControl() {
    val onTap = Signal<Any?>()
    private val label = TextField(view.stage.getUiManager().getFontStyles().regular)
    private var anchorY = 0f

    init {
        label.text = Localizer.get("Weather")
        addChild(label)
        // A touch dispatches only on its up event and only while the panel is interactive.
        onMotion.add { e: MotionEvent -> if (isInteractive && e.isUp) onTap.dispatch(null) }
    }

    /** As wide as its label and at least as high, all of it taking touches. */
    override fun doLayout() {
        // The height never shrinks: a label 20 high in a panel 40 high keeps 40.
        setSize(label.width, max(height, label.height))
        hitRect = TextureBounds(0f, 0f, width, height)
    }

    fun label(): TextField = label

    fun setFontSize(value: Float) {
        label.setStyle(text.TextStyle(value))
    }

    fun invalidateLabel() {
        invalidate()
    }

    fun setAnchorY(value: Float) {
        anchorY = value
    }

    fun update() {
        // Offsets the label by the panel's own y: anchorY 100 with the panel at y 60 gives label.y
        // 40.
        label.y = anchorY - y
    }
}
