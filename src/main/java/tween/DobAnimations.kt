/*
 * Each animation reads and writes the object's live x or y through lambdas, not a copied value.
 */
package tween

import animation.FloatAnimation
import rs.lib.mp.pixi.DisplayObject

/** Animations of a display object's place. */
object DobAnimations {
    fun createXAnimation(dob: DisplayObject) = FloatAnimation({ dob.x }, { dob.x = it })

    fun createYAnimation(dob: DisplayObject) = FloatAnimation({ dob.y }, { dob.y = it })
}
