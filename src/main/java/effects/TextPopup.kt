/*
 * Animates a text field inside its own container. start adds the popup to the host and runs a
 * fraction toward 1 over the duration; each step recomputes scale, position and, in mode 1, alpha
 * from the stored settings. Settings are read on every step, so they belong before start.
 */
package effects

import animation.Animation
import animation.AnimationListener
import animation.FloatAnimation
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.FontStyles
import text.TextField

/**
 * A line of text that pops up in [host], centred on a point, growing from the start scale to the
 * end scale over its duration; in mode 1 it fades out over the last half. When the time is up it
 * dispatches [onHide], leaves the host and dispatches [onFinish].
 */
class TextPopup(fontStyles: FontStyles, private val host: DisplayObjectContainer) : DisplayObjectContainer() {
    private val textField = TextField(fontStyles.large)
    private val onHide = Signal<Any?>()
    private val onFinish = Signal<Any?>()
    private var centerX = 0f
    private var topY = 0f
    private var mode = 0
    private var startScale = 1f
    private var endScale = 1f
    private var duration = 0L

    init {
        addChild(textField)
    }

    fun getTextField(): TextField = textField

    fun onHide(): Signal<Any?> = onHide

    fun onFinish(): Signal<Any?> = onFinish

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setTopY(value: Float) {
        topY = value
    }

    fun setMode(value: Int) {
        mode = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun setTextColor(rgb: Int) {
        textField.setMultColor(rgb)
    }

    fun setTextAlpha(value: Float) {
        textField.alpha = value
    }

    fun start() {
        host.addChild(this)
        // The animation calls place with the current fraction on every step.
        val fraction = FloatAnimation({ 0f }) { place(it) }
        fraction.setTarget(1f)
        fraction.setDuration(duration)
        fraction.addListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // onHide fires while the popup is still in the host, and onFinish fires after it
                // has left.
                onHide.dispatch(null)
                host.removeChild(this@TextPopup)
                onFinish.dispatch(null)
            }
        })
        fraction.start()
    }

    /** Shows the popup at [fraction] of its time. */
    private fun place(fraction: Float) {
        // A start scale of 0.5, an end scale of 1 and a fraction of 0.5 give scale 0.75.
        scale = startScale + (endScale - startScale) * fraction
        // Centres the scaled text: a width of 200 at scale 0.75 spans 150, so x is centerX - 75.
        x = centerX - textField.width * scale / 2f
        y = topY
        // A fraction of 0.75 gives alpha 0.5, and 1 gives 0; before the halfway point, alpha is
        // left as it was.
        if (mode == 1 && fraction > 0.5f) alpha = 2f * (1f - fraction)
    }
}
