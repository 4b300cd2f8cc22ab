/*
 * Places one picture in its parent by depth on attach, sets its pivot and scale, and recolours it
 * for ground light whenever the light changes.
 */
package sprite

import app.gesture.scroll.LandscapePart
import rs.lib.mp.gl.actor.ActorUtil
import update.UpdateDelta

/**
 * A picture of the landscape, [path] in its container, standing at the depth [distance] (landscape
 * units): it is sorted among the things there by that depth, unless it lies flat on the ground
 * ([onGround]), under all that stands; it is coloured in the context's light at its view distance
 * (its depth when none is set), drawn about its pivot at its [scale].
 */
open class Sprite(path: String, val distance: Float, anchor: String? = null) : LandscapePart(path, anchor) {
    /** Lies on the ground: drawn under whatever stands, as the ground is. */
    var onGround = false

    private var pivotX = 0f
    private var pivotY = 0f

    @get:JvmName("getSpriteScale")
    @set:JvmName("setSpriteScale")
    var scale = 1f

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun setPivotY(value: Float) {
        pivotY = value
    }

    /** As [onGround]: a flat thing (the pond's bottom) lies on the ground. */
    fun setFlat(value: Boolean) {
        onGround = value
    }

    override fun onAttachShallow() {
        val ob = requireDob()
        // The pivot is given in landscape units and scaled by the part's scale; the sprite's own
        // scale is applied separately below.
        ob.setPivotX(pivotX * getScale())
        ob.setPivotY(pivotY * getScale())
        ob.setScale(scale)
        // Float.MAX_VALUE ranks a ground sprite beyond every standing depth in the sort.
        ob.setPseudoZ(if (onGround) Float.MAX_VALUE else distance)
        ActorUtil.addSorted(ob.requireParent(), ob)
        applyGroundColor(ob, colorDistance())
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.light) applyGroundColor(displayObject, colorDistance())
    }

    /**
     * Falls back to the sprite's depth when no view distance is set (NaN). For example, NaN with
     * distance 300 colours it as if it stood at 300.
     */
    private fun colorDistance(): Float = getViewDistance().takeUnless { it.isNaN() } ?: distance
}
