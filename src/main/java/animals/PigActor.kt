/*
 * Sets up a SpineActor for the pig in its init: the asset names and folder, run as its animation
 * override, and a scale of 0.1.
 */
package animals

import app.gesture.scroll.ActorView
import landscape.spine.SpineActor

/** Grandpa's pig: hidden away until a scene lets it out (at the door, on the sled, in a chase). */
class PigActor(view: ActorView) : SpineActor(view) {
    init {
        name = "pig"
        assetName = "pig"
        assetFolder = "pig"
        assetNames = arrayOf("pig.skel")
        animationOverride = "run"
        scale = 0.1f
        isVisible = false
    }
}
