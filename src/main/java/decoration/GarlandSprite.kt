/*
 * Moves the lit group of lamps on a timer that runs only while the part is attached. Each tick
 * advances the step and repaints, and light updates repaint too, so a change between day and dark
 * shows at once.
 */
package decoration

import app.gesture.scroll.LandscapePart
import rs.core.event.SignalListener
import time.TimeoutTimer
import update.UpdateDelta

/**
 * A garland, the display object [path] whose children are its lamps. In the dark they shine in
 * turn: lamp i belongs to group i % lamp count, and each second the next group lights (alpha 1)
 * while the others are dimmed to [lampAlpha]; by day all lamps are at [lampAlpha].
 */
class GarlandSprite(path: String) : LandscapePart(path) {
    private var lampCount = 2
    private var step = 0
    private val timer = TimeoutTimer(1_000)

    var lampAlpha = 0.3f

    private val tickListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            // With 3 groups the step runs 0, 1, 2, 0; at step 1, lamps 1, 4 and 7 are lit.
            step = (step + 1) % lampCount
            updateLamps()
        }
    }

    /**
     * The count must be positive, because the step and lamp index are taken modulo it. A step
     * above a smaller new count lights no lamp until the next tick wraps it.
     */
    fun setLampCount(value: Int) {
        lampCount = value
    }

    private fun updateLamps() {
        val dark = context.lighting.isDark()
        getContainer().getChildren().forEachIndexed { i, lamp ->
            lamp.setAlpha(if (dark && i % lampCount == step) 1f else lampAlpha)
        }
    }

    override fun onAttachShallow() {
        timer.onTick.add(tickListener)
        timer.start()
        // Paints at once, so the lamps are right before the first tick.
        updateLamps()
    }

    override fun onDetach() {
        timer.onTick.remove(tickListener)
        timer.stop()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) updateLamps()
    }

    /** [setLampCount], as the village's garlands give their groups of lamps lit in turn. */
    fun setStepCount(value: Int) = setLampCount(value)

    /** The seconds each group of lamps shines. */
    var period: Float
        get() = timer.delay / 1000f
        set(value) {
            // A period of 0.5 seconds becomes a 500 ms delay.
            timer.delay = (value * 1000).toLong()
        }
}
