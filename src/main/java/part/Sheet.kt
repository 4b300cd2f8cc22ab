/*
 * Display objects that hold ripple settings. Sheet stores its settings and advances cyclePosition
 * each frame. Reflection stores its own range, phase and length beside the sheet it follows.
 */
package part

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Texture

/**
 * A sheet of rippling water drawn with [texture]: a band [length] pixels long whose middle is at
 * x, its ripples starting at [baseY] and spreading over [range] pixels, each ripple of its width
 * and height and [setPadding] apart. The ripples run through their cycle every [cycleMillis],
 * starting [phase] degrees in, and sway by [speed], a fraction of the range. The GPU layer draws
 * nothing here.
 */
class Sheet(val texture: Texture) : DisplayObject() {
    var cycleMillis = 1000L
    var phase = 0f
    var length = 0f
    var baseY = 0f
    var range = 0f
    var speed = 0f
    private var padding = 0f
    private var rippleWidth = 0f
    private var rippleHeight = 0f

    /** How far the ripples are through their cycle, 0 to 1. */
    var cyclePosition = 0f
        private set

    fun setPadding(value: Float) {
        padding = value
    }

    fun setWidth(value: Float) {
        rippleWidth = value
    }

    fun setHeight(value: Float) {
        rippleHeight = value
    }

    override fun frameUpdate(dt: Long) {
        // dt is in the units of cycleMillis. With a cycleMillis of 1000 and a dt of 250 the
        // position gains 0.25, so 0.9 becomes 1.15, which the modulo keeps as 0.15.
        cyclePosition = (cyclePosition + dt.toFloat() / cycleMillis) % 1f
        // The position is advanced before the base update runs.
        super.frameUpdate(dt)
    }
}

/**
 * The ripples of [sheet] over the reflection in the water: [setLength] pixels long, spreading over
 * [range] pixels, starting [phase] degrees in, following the sheet's cycle. The GPU layer draws
 * nothing here.
 */
class Reflection(val sheet: Sheet) : DisplayObject() {
    var range = 0f
    var phase = 0f
    private var length = 0f

    fun setLength(value: Float) {
        length = value
    }
}
