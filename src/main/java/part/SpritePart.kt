/*
 * Scales itself once when built, then lets LandscapePart's updatePosition place it. That happens
 * on shallow attach, and afterwards on every full update or size change unless isStatic is set.
 */
package part

import app.gesture.scroll.LandscapePart
import update.UpdateDelta

/**
 * A picture of the landscape, [path] in its container, in a layer drawn at [scale] (the art's
 * being 1): placed by that scale about the vanishing point when attached and, unless [isStatic],
 * again when the view's size changes.
 */
open class SpritePart(path: String, scale: Float) : LandscapePart(path) {
    var isStatic = false

    init {
        setLocalScale(scale)
    }

    override fun onAttachShallow() {
        updatePosition()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!isStatic && (delta.all || delta.sizeChanged)) updatePosition()
    }
}
