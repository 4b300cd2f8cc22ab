/*
 * Delegates to DobAnimations and returns each FloatAnimation as an Animator; animateY moves y,
 * animateX moves x.
 */
package tween

import animation.Animator
import rs.lib.mp.pixi.DisplayObject

/** Tweens of a display object, as the HUD makes them. */
object Tweens {
    fun animateY(dob: DisplayObject): Animator = DobAnimations.createYAnimation(dob)

    fun animateX(dob: DisplayObject): Animator = DobAnimations.createXAnimation(dob)
}
