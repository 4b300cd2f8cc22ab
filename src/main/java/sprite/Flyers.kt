/*
 * Moves a fixed number of flyer containers to the right each frame, wrapping their x positions by
 * span. Each shallow attach discards the old flyers and rebuilds them at random x positions,
 * tinted for the view distance.
 */
package sprite

import android.os.SystemClock
import app.gesture.scroll.LandscapePart
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Things crossing the sky, the children of its display object: [count] of them, at [flightHeight]
 * above its origin, each going [speed] pixels a second to the right over the width of the flight
 * ([span], pixels), and coming back in on the left.
 */
open class Flyers(path: String, anchor: String?, private val count: Int, private val speed: Float) : LandscapePart(path, anchor) {
    protected var span = 0f
    private var flightHeight = 0f
    private var lastMs = 0L

    fun setFlightHeight(value: Float) {
        flightHeight = value
    }

    override fun onAttachShallow() {
        val container = requireDob() as DisplayObjectContainer
        container.children.toList().forEach(container::removeChild)
        repeat(count) {
            container.addChild(DisplayObjectContainer().apply { setPosition(Random.nextFloat() * span, -flightHeight) })
        }
        applyGroundColor(container, getViewDistance())
        // Reset here so the first frame's step does not include time from before attaching.
        lastMs = SystemClock.uptimeMillis()
    }

    override fun onFrame() {
        val now = SystemClock.uptimeMillis()
        val step = speed * (now - lastMs) / 1000f
        lastMs = now
        // Example: speed 40 and 50 ms since the last frame give a 2 px step, and x 799 with span
        // 800 becomes 1. Span must be above 0, as % 0 gives NaN.
        for (ob in (requireDob() as DisplayObjectContainer).children) ob.setX((ob.getX() + step) % span)
    }
}
