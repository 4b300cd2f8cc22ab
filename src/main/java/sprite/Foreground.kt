/*
 * Scatters plant containers along the foreground on each shallow attach, discarding the earlier
 * ones first, then tints them for the view distance.
 */
package sprite

import app.gesture.scroll.LandscapePart
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The plants at the front of the view (burdocks of [texturePath]): scattered along it, from [minX]
 * to [maxX] (landscape units), at least [minGap] apart, one in every step taken with a chance of
 * [density]; drawn through [filter] (null: none).
 */
class Foreground(path: String) : LandscapePart(path) {
    var texturePath: String? = null
    private var density = 1f
    private var minGap = 0f
    private var minX = 0f
    private var maxX = 0f
    private var filter: String? = null

    fun setDensity(value: Float) {
        density = value
    }

    fun setMinGap(value: Float) {
        minGap = value
    }

    fun setMinX(value: Float) {
        minX = value
    }

    fun setMaxX(value: Float) {
        maxX = value
    }

    fun setFilter(value: String?) {
        filter = value
    }

    override fun onAttachShallow() {
        val container = requireDob() as DisplayObjectContainer
        container.children.toList().forEach(container::removeChild)
        var x = minX
        // Example: minX 0, maxX 100 and minGap 30 try x = 0, 30, 60 and 90, each kept with chance
        // density. If minX is above maxX, nothing is placed.
        while (x <= maxX) {
            if (Random.nextFloat() < density) {
                // Positions are in landscape units, converted to pixels by the part's scale.
                container.addChild(DisplayObjectContainer().apply { setX(x * getScale()) })
            }
            // A zero or negative gap would never advance x, so only minX is tried.
            if (minGap <= 0f) break
            x += minGap
        }
        applyGroundColor(container, getViewDistance())
    }
}
